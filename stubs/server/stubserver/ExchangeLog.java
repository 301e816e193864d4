// 应用后端的替身（stand-in for the app's backend）：积分兑换记录，键名同应用的 ExchangeLog（该区的开发者补字段）。
package stubserver;

public class ExchangeLog extends Rec
{
	public Long companyId;
	public Long memberId;
	public Long shopId;
	public String shopName;
	public String goodsName;
	public String memberName;
	public String memberMobile;
	public Long goodsId;
	/** 扣的积分 */
	public Double score;
	public Integer amount;
}
