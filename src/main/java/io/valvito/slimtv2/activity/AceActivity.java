/*
 * Declares an activity that inherits all of its behavior from MainActivity unchanged.
 */
package io.valvito.slimtv2.activity;

import io.valvito.slimtv2.MainActivity;

public class AceActivity extends MainActivity{
	
}
