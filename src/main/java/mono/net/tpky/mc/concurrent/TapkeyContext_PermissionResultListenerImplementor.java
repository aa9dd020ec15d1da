/*
 * Java peer that relays TapkeyContext permission results to a managed listener. Class loading
 * registers the single native method with the Mono runtime, and construction activates the managed
 * object. onRequestPermissionResult forwards the request code and both arrays as received. refList
 * is created on first use and holds objects added through monodroidAddReference until they are
 * cleared.
 */
package mono.net.tpky.mc.concurrent;

public class TapkeyContext_PermissionResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.dalsalix.mc.concurrent.TapkeyContext.PermissionResultListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRequestPermissionResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionResult_IarrayLjava_lang_String_arrayIHandler:Net.Tpky.MC.Concurrent.TapkeyContext/IPermissionResultListenerInvoker, Tapkey.Droid\n" +
			"";
		mono.android.Runtime.register ("Net.Tpky.MC.Concurrent.TapkeyContext+IPermissionResultListenerImplementor, Tapkey.Droid", TapkeyContext_PermissionResultListenerImplementor.class, __md_methods);
	}


	public TapkeyContext_PermissionResultListenerImplementor ()
	{
		super ();
		// The exact-class check means a subclass constructor reaching here through super does not
		// activate this managed type.
		if (getClass () == TapkeyContext_PermissionResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Tpky.MC.Concurrent.TapkeyContext+IPermissionResultListenerImplementor, Tapkey.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onRequestPermissionResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		n_onRequestPermissionResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionResult (int requestCode, java.lang.String[] permissions, int[] grantResults);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it for later adds; with no adds yet it does nothing.
		if (refList != null)
			refList.clear ();
	}
}
