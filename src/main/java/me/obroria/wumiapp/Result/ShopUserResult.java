/*
 * Extends Result with a ShopUser list held in an inner class named datas, the same name as its
 * field.
 */
package me.obroria.wumiapp.Result;

import java.util.List;

import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ShopUser;

public class ShopUserResult extends Result {
    public datas datas;

    public class datas {
        public List<ShopUser> shopUsers;
    }
}
