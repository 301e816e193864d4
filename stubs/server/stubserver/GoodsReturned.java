// 应用后端的替身（stand-in for the app's backend）：消费退货申请，键名同应用的 entity.GoodsReturned（该区的开发者补字段）。
package stubserver;

public class GoodsReturned extends Rec
{
	public Long companyId;
	public Long shopId;
	public String shopName;
	public Consume consume;
	public Long applicationUserId;
	public String applicationUserName;
	public String applicationReason;
	/** 0待审批 1通过 -1不通过 */
	public Integer approveStatus = 0;
	public Long approveUserId;
	public String approveUserName;
	public String approveReason;
	/** 所属消费的积分记录 */
	public ScoreLog scoreLog;
}
