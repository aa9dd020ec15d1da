/*
 * Java peer for a managed activity-result listener. The static block registers its native method
 * table with the Mono runtime when the class loads, and the constructor activates the managed
 * counterpart. onActivityResult hands the sender, result code and intent unchanged to that
 * counterpart. Objects passed to monodroidAddReference stay in refList until
 * monodroidClearReferences runs.
 */
package mono.net.tpky.mc.concurrent;

public class TapkeyContext_ActivityResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.dalsalix.mc.concurrent.TapkeyContext.ActivityResultListener
{
	public static final String __md_methods;
	static {
		// Colon-separated fields give the native method, its JNI signature, the managed handler
		// getter and the managed type that supplies it.
		__md_methods = 
			"n_onActivityResult:(Lnet/dalsalix/mc/concurrent/TapkeyContext;ILandroid/content/Intent;)V:GetOnActivityResult_Lnet_dalsalix_mc_concurrent_TapkeyContext_ILandroid_content_Intent_Handler:Net.Tpky.MC.Concurrent.TapkeyContext/IActivityResultListenerInvoker, Tapkey.Droid\n" +
			"";
		mono.android.Runtime.register ("Net.Tpky.MC.Concurrent.TapkeyContext+IActivityResultListenerImplementor, Tapkey.Droid", TapkeyContext_ActivityResultListenerImplementor.class, __md_methods);
	}


	public TapkeyContext_ActivityResultListenerImplementor ()
	{
		super ();
		// Only an exact instance activates here, so subclass construction through super skips this
		// activation.
		if (getClass () == TapkeyContext_ActivityResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Tpky.MC.Concurrent.TapkeyContext+IActivityResultListenerImplementor, Tapkey.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onActivityResult (net.dalsalix.mc.concurrent.TapkeyContext sender, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (sender, resultCode, data);
	}

	private native void n_onActivityResult (net.dalsalix.mc.concurrent.TapkeyContext sender, int resultCode, android.content.Intent data);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
