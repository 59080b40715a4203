/*
 * Request body creating a room with a name and the ids of its admin users.
 */
package com.pelladex.rest.model;

/**
 * parentId stays null for a top-level room.
 */
public class CreateRoomRequest {
    public Long parentId;
    public String name;
    public Long[] adminIds;
}
