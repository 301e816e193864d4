/*
 * Extends Result with a Datas object that holds an Order and a PayInfo stored in the payInfoId
 * field.
 */
package me.obroria.wumiapp.Result;

import me.obroria.wumiapp.Custom.PayInfo;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;

public class BarpayResult extends Result {
    public Datas datas;

    public class Datas{
        public Order order;
        public PayInfo payInfoId;
    }
}
