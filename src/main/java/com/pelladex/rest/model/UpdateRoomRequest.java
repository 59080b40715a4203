/*
 * Request body carrying a room's new name.
 */
package com.pelladex.rest.model;

public class UpdateRoomRequest {
    public String name;
}
