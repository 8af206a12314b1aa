/*
 * Construction takes a transaction manager and queue, then allocates two hashtables sized 5 and
 * 15.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChatCache 
{
    public ChatCache(final TransactionManager _transaction, final Vector _transactionQueue)
    {
        new Hashtable(5);
        new Hashtable(15);
    }
}
