/*
 * Contract comparing a download name with a current name and returning an int.
 */
package app.download2;

public interface TargetNameResolver {
    int compareNames(String downloadName, String currentName);
}
