/*
 * Java-side peer of a managed text editor renderer. The class registers itself with the Mono
 * runtime on load. Every constructor calls the superclass and then, for this exact class only,
 * activates the managed object. The reference list pins Java objects for the managed side until it
 * is cleared.
 */
package talrivik;

public class TextEditorRenderer
	extends crc643f46942d9dd1fff9.EditorRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty, so no Java methods are bound to managed implementations.
		__md_methods = 
			"";
		mono.android.Runtime.register ("movelo.Android.Presentation.Views.TextEditorRenderer, movelo.Android", TextEditorRenderer.class, __md_methods);
	}


	public TextEditorRenderer (android.content.Context context)
	{
		super (context);
		// Activation happens only for direct instances; the signature string must line up with the
		// argument array element by element.
		if (getClass () == TextEditorRenderer.class)
			mono.android.TypeManager.Activate ("movelo.Android.Presentation.Views.TextEditorRenderer, movelo.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public TextEditorRenderer (android.content.Context context, android.util.AttributeSet attributeSet)
	{
		super (context, attributeSet);
		if (getClass () == TextEditorRenderer.class)
			mono.android.TypeManager.Activate ("movelo.Android.Presentation.Views.TextEditorRenderer, movelo.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attributeSet });
	}


	public TextEditorRenderer (android.content.Context context, android.util.AttributeSet attributeSet, int defStyle)
	{
		super (context, attributeSet, defStyle);
		if (getClass () == TextEditorRenderer.class)
			mono.android.TypeManager.Activate ("movelo.Android.Presentation.Views.TextEditorRenderer, movelo.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attributeSet, defStyle });
	}

	/**
	 * Lazily created on the first add; a clear keeps the list but removes every entry.
	 */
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
