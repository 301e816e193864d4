// 应用后端的替身（stand-in for the app's backend）：积分兑换商品，键名同应用的 entity.ExchangeGoods（该区的开发者补字段）。
package stubserver;

public class ExchangeGoods extends Rec
{
	public static final int DEL_FLAG_DELETED = 1;
	public static final int DEL_FLAG_NOT_DELETED = 0;

	public Long companyId;
	public String goodsName;
	/** 兑换所需积分 */
	public Double score;
	public String barCode;
	/** 所属门店（回复里是整条门店记录） */
	public Shop shop;
	/** 每位会员可兑换次数，0 或 null 为不限 */
	public Integer exchangeTimes;
	/** 库存 */
	public Integer amount;
	public Integer delFlag = DEL_FLAG_NOT_DELETED;
}
