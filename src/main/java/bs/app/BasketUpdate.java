/*
 * Callback receiving the basket's OrderInfo through its single method, updateBasket.
 */
package bs.app;

import bs.app.data.OrderInfo;

public interface BasketUpdate
{
	public void updateBasket(OrderInfo basket_info);
}
