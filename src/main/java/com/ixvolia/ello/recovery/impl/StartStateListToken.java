package com.ixvolia.ello.recovery.impl;

import java.util.ArrayList;

/**
 * Used only to build startStateListType in StartLogger, via b().
 */
final class StartStateListToken extends com.b.c.c.a_2<ArrayList<StartState>> {
	
}
