// 应用后端的替身（stand-in for the app's backend）：分页回复 datas = {refreshTime, pages:{lastPage, size, content}}。
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Page
{
	public static final int SIZE = 10;

	/**
	 * 取 req 的 page（从 1 起）和 size 那一页。首页的 refreshTime 为此刻；翻页时用应用回传的 refreshTime，
	 * 在那之后创建的记录不算，页与页之间不错位。返回的 Map 可再 put 别的键。
	 */
	public static Map<String, Object> of(List<?> list, Req req) {
		Long refreshTime = req.refreshTime();
		if (refreshTime == null)
			refreshTime = System.currentTimeMillis();
		String limit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(refreshTime));
		List<Object> all = new ArrayList<>();
		for (Object o : list)
			if (!(o instanceof Rec) || ((Rec) o).createDateStr == null || ((Rec) o).createDateStr.compareTo(limit) <= 0)
				all.add(o);
		int page = req.page(), size = req.size();
		int from = Math.min((page - 1) * size, all.size());
		int to = Math.min(page * size, all.size());
		Map<String, Object> pages = new LinkedHashMap<>();
		pages.put("lastPage", to >= all.size());
		pages.put("size", size);
		pages.put("content", new ArrayList<>(all.subList(from, to)));
		Map<String, Object> datas = new LinkedHashMap<>();
		datas.put("refreshTime", refreshTime);
		datas.put("pages", pages);
		return datas;
	}

	/** 新的在前（按 id 倒序）的副本 */
	public static <T extends Rec> List<T> newestFirst(List<T> list) {
		List<T> copy = new ArrayList<>(list);
		copy.sort(Comparator.comparing((T r) -> r.id).reversed());
		return copy;
	}
}
