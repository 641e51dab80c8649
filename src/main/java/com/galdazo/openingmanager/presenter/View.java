package com.galdazo.openingmanager.presenter;

/**
 * Marker interface for views that are attached to a {@link Presenter}.
 */
public interface View {
	
}
