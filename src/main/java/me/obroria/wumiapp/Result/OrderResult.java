/*
 * Extends Result with Datas, which holds an Order, a Member and a fileBaseUrl string.
 */
package me.obroria.wumiapp.Result;

import me.obroria.wumiapp.entity.Member;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;

public class OrderResult extends Result{
    public Datas datas;

    public class Datas{
        public String fileBaseUrl;
        public Order order;
        public Member member;
    }
}
