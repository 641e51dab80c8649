package com.galdazo.openingmanager.presenter;

/**
 * Works with a single View. It does not know the view implementation.
 */
public interface Presenter<V extends View> {
	
}
