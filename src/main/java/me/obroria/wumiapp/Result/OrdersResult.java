/*
 * Extends Result with Datas, which holds a plain Order list without paging; the list is
 * initialized empty.
 */
package me.obroria.wumiapp.Result;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;

public class OrdersResult extends Result {
    public Datas datas;

    public class Datas{
        public List<Order> orders = new ArrayList<>();
    }
}
