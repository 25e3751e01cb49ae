/*
 * Stand-in server (see StandInServer): the records, in memory. A table is a list of rows, each a map of
 * field name to text with an "id" given on insert. The server starts empty.
 *
 * Shared tables and their fields (an area adds the fields it needs to its own rows):
 *   users          Users.FIELDS, plus password, imsi; sex "1" man / "0" woman
 *   friendGroups   userId, name
 *   friends        userId, friendId, groupId (one row each way)
 *   messages       fromId, toId, content, date, type ("friend" request or "word"), state ("0" unread, "1" read)
 *   follows        userId, focusId
 *   activities     the activity record's fields, creatorId, isOpen, state
 *   applies        actId, userId
 *   invites        actId, userId, fromId
 *   albums         userId, ... (a user's photo albums; PersonPage counts them)
 *   signIns        userId, ... (a user's check-ins; PersonPage counts them)
 */
package photoserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class Store {
    private static final Map<String, Table> TABLES = new ConcurrentHashMap<>();

    private Store() {
    }

    public static Table table(String name) {
        return TABLES.computeIfAbsent(name, n -> new Table());
    }

    public static final class Table {
        private final List<Map<String, String>> rows = new ArrayList<>();
        private int nextId = 1;

        /** Adds a row from name, value pairs; returns its new id. */
        public synchronized int insert(String... pairs) {
            Map<String, String> row = new LinkedHashMap<>();
            int id = nextId++;
            row.put("id", String.valueOf(id));
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                row.put(pairs[i], pairs[i + 1]);
            }
            rows.add(row);
            return id;
        }

        public synchronized Map<String, String> get(int id) {
            return first(r -> r.get("id").equals(String.valueOf(id)));
        }

        public synchronized Map<String, String> first(Predicate<Map<String, String>> test) {
            for (Map<String, String> row : rows) {
                if (test.test(row)) {
                    return row;
                }
            }
            return null;
        }

        /** The rows that pass, oldest first. */
        public synchronized List<Map<String, String>> where(Predicate<Map<String, String>> test) {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> row : rows) {
                if (test.test(row)) {
                    found.add(row);
                }
            }
            return found;
        }

        /** The rows whose field equals the value. */
        public List<Map<String, String>> where(String field, Object value) {
            String text = String.valueOf(value);
            return where(r -> text.equals(r.get(field)));
        }

        public synchronized int delete(Predicate<Map<String, String>> test) {
            int before = rows.size();
            rows.removeIf(test);
            return before - rows.size();
        }
    }
}
