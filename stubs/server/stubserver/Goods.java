// 应用后端的替身（stand-in for the app's backend）：商品，键名同应用的 entity.Goods（该区的开发者补字段）。
package stubserver;

public class Goods extends Rec
{
	public Long companyId;
	public Long goodsTemplateId;
	public String title;
	public Double price = 0.0;
	/** 图片路径，接在回复的 fileBaseUrl 之后 */
	public String picUrl;
}
