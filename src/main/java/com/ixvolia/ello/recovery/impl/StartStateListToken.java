package com.ixvolia.ello.recovery.impl;

import java.util.ArrayList;

/**
 * Used only to build startStateListType in StartLogger, via getType().
 */
final class StartStateListToken extends com.google.gson.reflect.TypeToken<ArrayList<StartState>> {
	
}
