/*
 * Java peer for a managed WebSocket listener. Loading the class registers four native callbacks
 * with the Mono runtime, and the constructor activates the managed listener for exact instances.
 * Each of onConnect, onDisconnect, onError and onMessage passes its arguments straight to its
 * native twin, so all handling happens in managed code. refList keeps objects added through
 * monodroidAddReference until monodroidClearReferences empties it.
 */
package mono.net.tpky.mc.relay;

public class WebSocket_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.dalsalix.mc.relay.WebSocket.Listener
{
	public static final String __md_methods;
	static {
		// There is one table line per callback, in the form native name, JNI signature, handler
		// getter and declaring managed type, separated by colons.
		__md_methods = 
			"n_onConnect:()V:GetOnConnectHandler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.Droid\n" +
			"n_onDisconnect:(ILjava/lang/String;)V:GetOnDisconnect_ILjava_lang_String_Handler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.Droid\n" +
			"n_onError:(Lnet/dalsalix/mc/model/ValidityError;)V:GetOnError_Lnet_dalsalix_mc_model_ValidityError_Handler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.Droid\n" +
			"n_onMessage:(Ljava/lang/String;)V:GetOnMessage_Ljava_lang_String_Handler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.Droid\n" +
			"";
		mono.android.Runtime.register ("Net.Tpky.MC.Relay.IWebSocketListenerImplementor, Tapkey.Droid", WebSocket_ListenerImplementor.class, __md_methods);
	}


	public WebSocket_ListenerImplementor ()
	{
		super ();
		if (getClass () == WebSocket_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Tpky.MC.Relay.IWebSocketListenerImplementor, Tapkey.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onConnect ()
	{
		n_onConnect ();
	}

	private native void n_onConnect ();


	public void onDisconnect (int code, java.lang.String reason)
	{
		// The close code and reason reach the managed side unchanged, with no check for a null
		// reason.
		n_onDisconnect (code, reason);
	}

	private native void n_onDisconnect (int code, java.lang.String reason);


	public void onError (net.dalsalix.mc.model.ValidityError error)
	{
		n_onError (error);
	}

	private native void n_onError (net.dalsalix.mc.model.ValidityError error);


	public void onMessage (java.lang.String message)
	{
		n_onMessage (message);
	}

	private native void n_onMessage (java.lang.String message);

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
