/*
 * Holds the attached view, which is null after detachView until a view is attached again.
 */
package com.galdazo.openingmanager.presenter;

public class BasePresenter<V extends View> implements Presenter<V> {
	
	protected V view;
	
	public void attachView(V view) {
		this.view = view;
	}
	
	public void detachView() {
		view = null;
	}
}
