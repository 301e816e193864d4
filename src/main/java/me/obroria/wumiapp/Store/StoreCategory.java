/*
 * Reuses StoreHome's WebView setup and only changes the path appended to the store URL to
 * /category.
 */
package me.obroria.wumiapp.Store;

/**
 * 商城分类：在WebView中显示商城网站的分类页。
 */
public class StoreCategory extends StoreHome
{
    @Override
    protected String page()
    {
        return "/category";
    }
}
