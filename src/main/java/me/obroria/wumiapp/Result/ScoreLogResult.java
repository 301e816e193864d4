/*
 * Extends Result with Datas, which carries a refreshTime and a Pages object that adds a ScoreLog
 * content list, starting empty, to PageResult.
 */
package me.obroria.wumiapp.Result;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ScoreLog;

public class ScoreLogResult extends Result{
    public Datas datas;

    public class Datas{
        public long refreshTime;
        public Pages pages;

        public class Pages extends PageResult{
            public List<ScoreLog> content=new ArrayList<>();
        }
    }
}
