/*
 * Java peer for the app's main activity, whose behaviour lives in managed code. Class loading
 * registers native handlers for onCreate, onRequestPermissionsResult, onNewIntent, onStart and
 * onBackPressed, and each override passes its arguments straight to its handler. Either
 * constructor activates the managed MainActivity only for exact instances. refList holds objects
 * added through monodroidAddReference until monodroidClearReferences runs.
 */
package my;

public class activity
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Unlike the listener tables, these entries carry no fourth field naming the declaring
		// type, only the native method, its JNI signature and the handler getter.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"";
		mono.android.Runtime.register ("movelo.Android.MainActivity, movelo.Android", activity.class, __md_methods);
	}


	public activity ()
	{
		super ();
		// With no argument types and no arguments, activation selects the parameterless managed
		// constructor; subclasses reaching here through super skip it.
		if (getClass () == activity.class)
			mono.android.TypeManager.Activate ("movelo.Android.MainActivity, movelo.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The type string "System.Int32, mscorlib" describes contentLayoutId so that activation can
	 * pick the matching managed constructor and pass contentLayoutId to it.
	 */
	public activity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == activity.class)
			mono.android.TypeManager.Activate ("movelo.Android.MainActivity, movelo.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	public void onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		n_onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults);


	/**
	 * The new intent goes to the managed handler as delivered, and setIntent is not called here.
	 */
	public void onNewIntent (android.content.Intent intent)
	{
		n_onNewIntent (intent);
	}

	private native void n_onNewIntent (android.content.Intent intent);


	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();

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
