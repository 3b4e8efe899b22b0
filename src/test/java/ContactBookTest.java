/*
 * Fills the address book through the app's screens, checks that entries are sorted by name with
 * favourites marked by "* ", then edits one contact into a favourite and deletes another.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the address book. */
public class ContactBookTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void addSortedFavouritesModifyDelete() throws Exception {
        // Contacts are added out of order, and only Anna Maria is a favourite.
        addContact("Zeno", "3331111111", false);
        addContact("Anna Maria", "3332222222", true);
        addContact("Bruno", "3333333333", false);
        pick("Rubrica");
        List book = (List) waitFor("Rubrica");
        assertEquals(3, book.size());
        // sorted by name, favourites marked; a space in a name is kept apart from the number
        assertEquals("* Anna\u00a0Maria 3332222222", book.getString(0));
        assertEquals("Bruno 3333333333", book.getString(1));
        assertEquals("Zeno 3331111111", book.getString(2));

        pick("Zeno");
        waitFor("Modifica contatto");
        assertEquals("3331111111", ((TextField) item("Numero")).getString());
        // Zeno was added without the favourite flag, so the first box of choice group "#0" starts
        // unticked.
        assertFalse(((ChoiceGroup) item("#0")).isSelected(0));
        type("Numero", "3339999999");
        tick("#0", 0, true);
        press("Salva");
        book = (List) waitFor("Rubrica");
        // Zeno stays third because order follows the name, and it now carries the favourite mark.
        assertEquals("* Zeno 3339999999", book.getString(2));

        // The entry is marked by its displayed start, which includes the favourite prefix.
        mark("* Anna");
        press("Cancella");
        book = (List) waitFor("Rubrica");
        assertEquals(2, book.size());
        assertEquals("Bruno 3333333333", book.getString(0));
        press("Indietro");
        waitFor("JackSMS");
    }
}
