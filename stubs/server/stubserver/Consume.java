// 应用后端的替身（stand-in for the app's backend）：消费记录，键名同应用的 entity.Consume（消费一区的开发者补字段）。
package stubserver;

public class Consume extends Rec
{
	public static final int STATUS_VALID = 1;
	public static final int STATUS_INVALID = 0;
	public static final int STATUS_RETURNED = -1;

	public Long companyId;
	public Long userId;
	public Long memberId;
	public Long shopId;
	public String shopName;
	/** 0现金 1余额 2POS 3支付宝 */
	public Integer type;
	public Double money = 0.0;
	public Integer status = STATUS_VALID;
	/** 审批状态：0未审核 1通过 -1不通过 2不需要审核 */
	public Integer approveStatus;
	/** 小票号 */
	public String tickerNo;
	/** 审批人 */
	public Long actionUserId;
	public String actionUserName;
	public String memberName;
	public String memberMobile;
	/** 这笔消费得分的积分记录（柜台消费时记下） */
	public ScoreLog scoreLog;
}
