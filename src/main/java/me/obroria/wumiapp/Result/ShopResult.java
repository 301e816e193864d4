/*
 * Extends Result with Datas, which holds a Shop list that stays null until it is assigned.
 */
package me.obroria.wumiapp.Result;

import java.util.List;

import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.Shop;

public class ShopResult extends Result {
    public Datas datas;

    public class Datas {
        public List<Shop> shops;
    }
}
