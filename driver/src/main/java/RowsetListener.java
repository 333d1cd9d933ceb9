/*
 * Logs each rowset notification to standard output: a cursor move, a change to the current row, or
 * a change to the whole rowset's contents.
 */
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

/**
 * RowSet Notification events listener.
 */
class RowsetListener implements RowSetListener {
      @Override
      public void cursorMoved(RowSetEvent event) {
            System.out.println("Listener:Moved");
      }

      @Override
      public void rowChanged(RowSetEvent event) {
            System.out.println("Listener:RowChanged");
      }

      @Override
      public void rowSetChanged(RowSetEvent event) {
            System.out.println("Listener:SetChanged");
      }
}
