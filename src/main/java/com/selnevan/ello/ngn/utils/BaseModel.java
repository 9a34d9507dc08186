package com.selnevan.ello.ngn.utils;

/**
 * Base of the engine's data models (contacts, conversations, Wi-Fi networks).
 */
public abstract class BaseModel {
}
