/*
 * Extends Result with Datas, which holds two boxed Double amounts, totalMoney and money; each may
 * be null.
 */
package me.obroria.wumiapp.Result;

import me.obroria.wumiapp.entity.Result;

public class TotalMoneyResult extends Result {
    public Datas datas;

    public class Datas {
        public Double totalMoney;
        public Double money;
    }
}
