package com.obvizo.v2.models.loyalty;

import java.io.Serializable;

/**
 * Base of the loyalty models that the loyalty API answers with.
 */
public abstract class GBBaseModel implements Serializable {
}
