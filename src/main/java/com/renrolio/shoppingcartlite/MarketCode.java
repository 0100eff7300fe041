/*
 * Twelve constants, CODE_0 to CODE_11, with no fields or behaviour.
 */
package com.renrolio.shoppingcartlite;

public enum MarketCode {

	    CODE_0(),
	    CODE_1(),
	    CODE_2(),
	    CODE_3(),
	    CODE_4(),
	    CODE_5(),
	    CODE_6(),
	    CODE_7(),
	    CODE_8(),
	    CODE_9(),
		CODE_10(),
		CODE_11();

	    MarketCode()
	    {
	    }
	}
