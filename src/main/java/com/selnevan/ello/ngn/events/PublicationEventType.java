package com.selnevan.ello.ngn.events;

/**
 * What happened to a publication (PUBLISH dialog).
 */
public enum PublicationEventType {
    PUBLICATION_INPROGRESS,
    PUBLICATION_OK,
    PUBLICATION_NOK,
    UNPUBLICATION_INPROGRESS,
    UNPUBLICATION_OK
}
