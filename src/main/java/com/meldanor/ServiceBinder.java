package com.meldanor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
