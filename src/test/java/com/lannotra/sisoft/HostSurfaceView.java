package com.lannotra.sisoft;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface: as on a device, a SurfaceView's holder always has a Surface (not yet valid),
 * where Robolectric's own holder answers null.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
	/**
	 * One Surface per view, so repeated getHolder().getSurface() calls return the same object.
	 */
	private final Surface surface = new Surface();
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	/**
	 * Applies only where a test's Robolectric config names this shadow.
	 */
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
