package tv.galsania.edu.art.struct.base;

/**
 * Paged list whose items the user can delete (such as favourites). It adds nothing to
 * PagesStructBase yet.
 */
public abstract class PagesDeletableStruct extends PagesStructBase {
}
