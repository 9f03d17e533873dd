/*
 * Subclasses the support-library FileProvider and adds no behaviour of its own.
 */
package velsalia.tool.app.boomerateloop.helper;

public class GenericFileProvider extends android.support.v4.content.FileProvider {
}
