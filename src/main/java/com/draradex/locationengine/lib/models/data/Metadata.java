/*
 * Holds a name, a description, start and end codes and a creation time, each a boxed type that may
 * be null.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Metadata holder
 */
public final class Metadata implements Serializable {

    public Integer endCode;

    public String name;

    public String description;

    public Integer startCode;

    public Long createdAt;
}
