// 应用后端的替身（stand-in for the app's backend）：会员积分等级，键名同应用的 entity.MemberScoreLevel（该区的开发者补字段）。
package stubserver;

public class ScoreLevel extends Rec
{
	public Long companyId;
	public Long minScoreValue;
	/** 达到此等级所需的累计积分（应用显示为“积分≥”） */
	public Long maxScoreValue;
	public String title;
	public String remark;
}
