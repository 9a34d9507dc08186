/*
 * Declares a provider with no members of its own; all behaviour comes from ProviderBase.
 */
package com.ixvolia.ello.provider;

import com.selnevan.ello.provider.ProviderBase;

public class KinetoAppProvider extends ProviderBase {
}
