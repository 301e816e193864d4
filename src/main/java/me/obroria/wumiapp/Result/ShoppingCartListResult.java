/*
 * Extends Result with Datas, which holds a fileBaseUrl string and a ShoppingCart list that starts
 * empty.
 */
package me.obroria.wumiapp.Result;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ShoppingCart;

public class ShoppingCartListResult extends Result{
    public Datas datas;

    public class Datas{
        public String fileBaseUrl;
        public List<ShoppingCart> list = new ArrayList<>();
    }
}
