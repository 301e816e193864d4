// 应用后端的替身（stand-in for the app's backend）：订单，键名同应用的 entity.Order（该区的开发者补字段）。
package stubserver;

import java.util.ArrayList;
import java.util.List;

public class Order extends Rec
{
	public static final String PAYING = "PAYING", DELIVERING = "DELIVERING", APPLY_RETURN = "APPLY-RETURN",
			SUCCESS = "SUCCESS", RETURN = "RETURN", CLOSE = "CLOSE";
	public static final String CASH = "CASH", ALIPAY_BAR = "ALIPAY_BAR", MEMBER_SAVING = "MEMBER_SAVING";

	/** 订单明细，键名同应用的 entity.OrderDetail */
	public static class Detail extends Rec
	{
		public Goods goods;
		public Integer count;
	}

	public Long companyId;
	public Long shopId;
	public String shopName;
	public Long memberId;
	public String memberName;
	public String memberMobile;
	/** PAYING 等待付款、DELIVERING 等待发货、APPLY-RETURN 申请退货、SUCCESS 交易完成、RETURN 退货完成、CLOSE 已关闭 */
	public String status = PAYING;
	/** CASH、ALIPAY_BAR、MEMBER_SAVING，未付款为 null */
	public String payType;
	/** SELF 到店自提 */
	public String recieveType;
	public Double shouldPay = 0.0;
	public Double actualPay = 0.0;
	public String leaveMessage;
	public List<Detail> orderDetails = new ArrayList<>();
	/** 发货的快递单号、快递公司 */
	public String deliverNo;
	public String deliverCompany;
	/** 付款所得积分（退货时收回） */
	public Double score;
	/** 退货经办人（用户 id） */
	public Long actionUserId;
}
