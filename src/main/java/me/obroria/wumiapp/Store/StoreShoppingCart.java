/*
 * Reuses StoreHome's WebView setup and only changes the appended path to /cart.
 */
package me.obroria.wumiapp.Store;

/**
 * 商城购物车：在WebView中显示商城网站的购物车页。
 */
public class StoreShoppingCart extends StoreHome
{
    @Override
    protected String page()
    {
        return "/cart";
    }
}
