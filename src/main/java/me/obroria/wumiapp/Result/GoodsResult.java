/*
 * Extends Result with Datas, which carries a refreshTime and a Pages object that adds an
 * ExchangeGoods content list, initialized empty, to PageResult.
 */
package me.obroria.wumiapp.Result;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.entity.ExchangeGoods;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;

public class GoodsResult extends Result{
    public Datas datas;

    public class Datas{
        public long refreshTime;
        public Pages pages;

        public class Pages extends PageResult{
            public List<ExchangeGoods> content = new ArrayList<>();
        }
    }
}
