/*
 * Wraps a native publication session and offers a static, lock-guarded lookup of publication
 * wrappers by id. getSipSession hands the wrapped session to the base class, and getById returns
 * null for an unknown id.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.ngn.utils.NgnHashMap;

import org.doubango.tinyWRAP.PublicationSession;
import org.doubango.tinyWRAP.SipSession;

public final class NgnPublicationSession extends NgnSipSession {
	private static final NgnHashMap<Long, NgnPublicationSession> publicationsById = new NgnHashMap<Long, NgnPublicationSession>();
	private PublicationSession publicationSession;
	
	protected NgnPublicationSession() {
		super(null);
	}
		
	@Override
	protected final SipSession getSipSession() {
		return this.publicationSession;
	}
	
	public static NgnPublicationSession getById(long id) {
		synchronized(publicationsById) {
			return publicationsById.containsKey(id)
					? publicationsById.get(id)
							: null;
		}
	}
}
