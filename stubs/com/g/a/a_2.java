/* Stand-in for the outside SDK class com.g.a.a_2 (an SDK activity the project leaves out of its launch tracking); only what this project uses. */
package com.g.a;

import android.app.Activity;

public class a_2 extends Activity {
}
