// 应用后端的替身（stand-in for the app's backend）：积分规则，键名同应用的 ScoreRule（该区的开发者补字段）。
package stubserver;

public class ScoreRule extends Rec
{
	/** 积分增加 */
	public static final int TYPE_TIME_ADD = 2;
	/** 积分加倍 */
	public static final int TYPE_TIME_DOUBLE = 3;
	public static final int STATUS_VALID = 1;
	public static final int STATUS_INVALID = 2;

	public Long companyId;
	public String title;
	/** yyyy-MM-dd HH:mm:ss */
	public String startTimeStr;
	public String endTimeStr;
	public Double score = 0.0;
	public Integer type;
	public Integer status;
}
