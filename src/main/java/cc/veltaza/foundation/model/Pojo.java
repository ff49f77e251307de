package cc.veltaza.foundation.model;

/**
 * Common base of the platform's plain data objects.
 */
public class Pojo {

}
