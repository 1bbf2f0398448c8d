package bririnor.isentech.com.bririnor;

/**
 * Base of the sort helpers such as SortCharHelper.
 */
public abstract class BaseSortHelper {
}
