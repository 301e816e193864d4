/*
 * An entity with no fields beyond Describertable; its nested PayType enum maps an order's payType
 * string to a display label.
 */
package me.obroria.wumiapp.Custom;

import me.obroria.wumiapp.entity.Describertable;

/**
 * 支付记录
 */
public class PayInfo extends Describertable {

	/**
	 * 支付方式，value 即订单的 payType
	 */
	public enum PayType {
		CASH("CASH", "现金支付"),
		ALIPAY_BAR("ALIPAY_BAR", "支付宝"),
		MEMBER_SAVING("MEMBER_SAVING", "余额支付");

		private String value;
		private String desc;

		PayType(String value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public String getValue() {
			return value;
		}

		/**
		 * 按支付方式值取描述，未支付(null)或未知的值返回 ""
		 */
		public static String getDescByValue(String value) {
			for (PayType type : values()) {
				// The constant's value is the receiver of equals, so a null argument gives false
				// and reaches the "" return instead of throwing.
				if (type.value.equals(value))
					return type.desc;
			}
			return "";
		}
	}
}
