package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.ExtensionsKt;
import com.galbetra.familyorganizer.Model2.Todo;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBDataSourceTodo {

    private static DBDataSourceTodo ourInstance;
    /**
     * Supplies the views and the markDeleted test that every map function below uses.
     */
    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;

    /**
     * Creates the single instance on the first call; later calls return that same instance and
     * ignore the arguments they pass.
     */
    public static DBDataSourceTodo getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager)
    {
        if(ourInstance == null)
        {
            ourInstance = new DBDataSourceTodo(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceTodo(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }



    public Todo createNewToDo()
    {
        return new Todo();
    }

    public List<Todo> getToDos(Date date)
    {

        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = dueDateToDoQuery();

        List<Todo> toDos = new ArrayList<>();
        try {

            Date midnightStart = CgUtils.midnight(date);
            Date midnightEnd = CgUtils.addDaysToDate(midnightStart, 1);

            query.setStartKey(CgUtils.convertToDateString(midnightStart));
            query.setEndKey(CgUtils.convertToDateString(midnightEnd));

            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                toDos.add(todoMapper(dateStringConverter, row.getDocument()));
            }
            Collections.sort(toDos, new Comparator<Todo>() {
                @Override
                public int compare(Todo o1, Todo o2) {

                    if(o1.dueGMT != null && o2.dueGMT != null) {
                        return o1.dueGMT.compareTo(o2.dueGMT);
                    }
                    else {
                        return o1.createdGMT.compareTo(o2.createdGMT);
                    }
                }
            });
        }
        catch (Exception e)
        {

        }

        return toDos;
    }

    /**
     * Uses the same one-day window as getToDos(Date) but keeps a row only when its memberIds list
     * contains memberIdToInclude. A document with no memberIds, or with a value that is not a
     * list, yields an empty list, so that row is skipped.
     */
    public List<Todo> getToDosFiltered(Date date, String memberIdToInclude)
    {

        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = dueDateToDoQuery();

        List<Todo> toDos = new ArrayList<>();
        try {

            Date midnightStart = CgUtils.midnight(date);
            Date midnightEnd = CgUtils.addDaysToDate(midnightStart, 1);

            query.setStartKey(CgUtils.convertToDateString(midnightStart));
            query.setEndKey(CgUtils.convertToDateString(midnightEnd));

            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                List<String> memberIds = parseStringList(document.getProperties().get("memberIds"));
                if(memberIds.contains(memberIdToInclude)) {
                    toDos.add(todoMapper(dateStringConverter, document));
                }
            }
            Collections.sort(toDos, new Comparator<Todo>() {
                @Override
                public int compare(Todo o1, Todo o2) {

                    if(o1.dueGMT != null && o2.dueGMT != null) {
                        return o1.dueGMT.compareTo(o2.dueGMT);
                    }
                    else {
                        return o1.createdGMT.compareTo(o2.createdGMT);
                    }
                }
            });
        }
        catch (Exception e)
        {

        }

        return toDos;
    }


    /**
     * Spans several days. The start key is the midnight of startDate, and the end key is
     * CgUtils.midnight of endDate plus one day, so the window reaches past endDate's own time of
     * day instead of stopping at it.
     */
    public List<Todo> getToDos(Date startDate, Date endDate)
    {
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = dueDateToDoQuery();

        List<Todo> toDos = new ArrayList<>();
        try {

            Date midnightStart = CgUtils.midnight(startDate);
            Date midnightEnd = CgUtils.midnight(CgUtils.addDaysToDate(endDate, 1));

            query.setStartKey(CgUtils.convertToDateString(midnightStart));
            query.setEndKey(CgUtils.convertToDateString(midnightEnd));

            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                toDos.add(todoMapper(dateStringConverter, row.getDocument()));
            }
            Collections.sort(toDos, new Comparator<Todo>() {
                @Override
                public int compare(Todo o1, Todo o2) {
                    if(o1.dueGMT != null && o2.dueGMT != null) {
                        return o1.dueGMT.compareTo(o2.dueGMT);
                    }
                    else {
                        return o1.createdGMT.compareTo(o2.createdGMT);
                    }
                }
            });
        }
        catch (Exception e)
        {

        }

        return toDos;
    }

    public List<Todo> getToDosWithFamilyMembers(Date startDate, Date endDate, List<String> familyMemberIds)
    {
        Query query = dueDateToDoQuery();

        List<Todo> toDos = new ArrayList<>();
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        try {

            Date midnightStart = CgUtils.midnight(startDate);
            Date midnightEnd = CgUtils.midnight(CgUtils.addDaysToDate(endDate, 1));

            query.setStartKey(CgUtils.convertToDateString(midnightStart));
            query.setEndKey(CgUtils.convertToDateString(midnightEnd));

            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();

                List<String> memberIds = parseStringList(document.getProperties().get("memberIds"));
                if(memberIds.containsAll(familyMemberIds))
                {
                    toDos.add(todoMapper(dateStringConverter, document));
                }

            }
            Collections.sort(toDos, new Comparator<Todo>() {
                @Override
                public int compare(Todo o1, Todo o2) {

                if(o1.dueGMT != null && o2.dueGMT != null) {
                    return o1.dueGMT.compareTo(o2.dueGMT);
                }
                else {
                    return o1.createdGMT.compareTo(o2.createdGMT);
                }

                }
            });
        }
        catch (Exception e)
        {

        }

        return toDos;
    }


    Todo todoMapper(SimpleDateFormat dateStringConverter, Document document)
    {


        Todo todo = dbDataSource.createNewToDo();

        todo.pinnedGMT = CgUtils.convertFromDateString(dateStringConverter, (String) document.getProperties().get("pinnedGMT"));
        todo.completedGMT = CgUtils.convertFromDateString(dateStringConverter, (String) document.getProperties().get("completedGMT"));
        todo.repeatUntil = CgUtils.convertFromDateString(dateStringConverter, (String) document.getProperties().get("repeatUntil"));
        todo.reminderGMT = CgUtils.convertFromDateString(dateStringConverter, (String) document.getProperties().get("reminderGMT"));
        todo.dueGMT = CgUtils.convertFromDateString(dateStringConverter, (String) document.getProperties().get("dueGMT"));
        todo.created_at = CgUtils.convertFromDateString(dateStringConverter, (String) document.getProperties().get("created_at"));
        todo._id = parseString(document.getProperties().get("_id"));
        todo.toDoName = parseString(document.getProperties().get("toDoName"));
        todo.notes = parseString(document.getProperties().get("notes"));
        todo.type = parseString(document.getProperties().get("type"));
        todo.memberIds = parseStringList(document.getProperties().get("memberIds"));
        todo.reminderType = parseNumber(document.getProperties().get("reminderType"));
        todo.reminderValue = parseNumber(document.getProperties().get("reminderValue"));
        todo.repeatInterval = parseNumber(document.getProperties().get("repeatInterval"));
        todo.repeatInterval2 = parseNumber(document.getProperties().get("repeatInterval2"));
        todo.repeatInterval3 = parseNumber(document.getProperties().get("repeatInterval3"));
        todo.repeatIntervalType = parseNumber(document.getProperties().get("repeatIntervalType"));
        todo.repeatType = parseNumber(document.getProperties().get("repeatType"));

        return todo;
    }

    /**
     * Returns the value itself when it is a List, and a new empty list for null or any other type.
     * The cast is unchecked, so elements are not verified to be strings, and the list passed in is
     * returned as it is, not copied.
     */
    List<String> parseStringList(Object o)
    {
        if(o == null)
        {
            return new ArrayList<>();
        }
        else if (! (o instanceof List))
        {
            return new ArrayList<>();
        }
        else
        {
            return (List<String>) o;
        }
    }

    /**
     * Null and any non-String value, such as an Integer 42, map to the empty string.
     */
    String parseString(Object o)
    {
        if(o == null)
        {
            return "";
        }
        else if(! (o instanceof String))
        {
            return "";
        }
        else
        {
            return (String) o;
        }
    }

    /**
     * Numbers pass through unchanged, Booleans map true to 1 and false to 0, and null or any other
     * type gives 0. For example, 3.5 stays 3.5 and the string "5" gives 0.
     */
    Number parseNumber(Object o)
    {
        if(o == null)
        {
            return 0;
        }
        else if(! (o instanceof Number))
        {
            if(o instanceof Boolean)
            {
                if((Boolean)o == true)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            return 0;

        }
        else
        {
            return (Number) o;
        }
    }


    public Todo getNewToDo() {
        return new Todo();
    }

    /**
     * Picks the completed or the not-completed view and returns every row it emits, with no key
     * range; ordering is left to ExtensionsKt.sort. If the query fails, the rows gathered so far
     * are what get sorted.
     */
    public List<Todo> getToDos(boolean showCompleted) {

        Query query = null;
        if(showCompleted == true)
        {
            query = completedTodoQuery();
        }
        else
        {
            query = notCompletedTodoQuery();
        }

        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        ArrayList<Todo> toDos = new ArrayList<>();
        try {

            QueryEnumerator result = query.run();
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                toDos.add(todoMapper(dateStringConverter, row.getDocument()));
            }
        }
        catch (Exception e)
        {

        }


        return ExtensionsKt.sort(toDos);
    }

    public List<Todo> getToDosWithFutureDueDates()
    {
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = dueDateToDoQuery();

        List<Todo> toDos = new ArrayList<>();
        try {

            query.setStartKey(CgUtils.convertToDateString(new Date()));

            QueryEnumerator result = query.run();
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                toDos.add(todoMapper(dateStringConverter, row.getDocument()));
            }
        }
        catch (Exception e)
        {

        }
        return toDos;
    }


    /**
     * Reads the reminder view from date up to date plus ten years, so reminders further out than
     * that are not returned.
     */
    public List<Todo> getToDosWithRemindersAfter(Date date)
    {
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = todoReminderQuery();

        List<Todo> toDos = new ArrayList<>();
        try {

            query.setStartKey(CgUtils.convertToDateString(date));
            query.setEndKey(CgUtils.convertToDateString(CgUtils.addYearsToDate(date,10)));

            QueryEnumerator result = query.run();
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                toDos.add(todoMapper(dateStringConverter, row.getDocument()));
            }
        }
        catch (Exception e)
        {

        }
        return toDos;
    }

    public List<Todo> getOverdueToDos()
    {
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = dueDateToDoQuery();

        List<Todo> toDos = new ArrayList<>();
        try {

            // view keys are date strings, so the end key has to be one too
            query.setEndKey(CgUtils.convertToDateString(new Date()));

            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Todo todoToAdd = todoMapper(dateStringConverter, row.getDocument());
                if(todoToAdd.completedGMT == null && todoToAdd.dueGMT != null) {
                    toDos.add(todoToAdd);
                }
            }
            Collections.sort(toDos, new Comparator<Todo>() {
                @Override
                public int compare(Todo o1, Todo o2) {
                    return o1.dueGMT.compareTo(o2.dueGMT);
                }
            });
        }
        catch (Exception e)
        {

        }

        return toDos;
    }

    /**
     * Counts with the same end key and the same completed-and-due test as getOverdueToDos, so the
     * two agree, but parses only the two date fields instead of mapping the whole document. An
     * exception stops the count and returns the total reached so far.
     */
    public int getOverdueToDoCount()
    {
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = dueDateToDoQuery();

        int count = 0;
        try {

            query.setEndKey(CgUtils.convertToDateString( new Date()));

            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Date completedDate = CgUtils.convertFromDateString(dateStringConverter, (String) row.getDocument().getProperties().get("completedGMT"));
                Date dueDate = CgUtils.convertFromDateString(dateStringConverter, (String) row.getDocument().getProperties().get("dueGMT"));
                if(completedDate == null && dueDate != null) {
                    count++;
                }
            }

        }
        catch (Exception e)
        {

        }

        return count;
    }


    public Todo getToDoWithId(String id)
    {
        SimpleDateFormat dateStringConverter = CgUtils.getNewDateStringConverter();
        Query query = completedTodoWithIdQuery();

        Todo returnValue = null;
        try {

            query.setStartKey(id);
            query.setEndKey(id);
            QueryEnumerator result = query.run();
            if (result.hasNext()) {
                QueryRow row = result.next();
                returnValue = todoMapper(dateStringConverter, row.getDocument());
            }
        }
        catch (Exception e)
        {

        }

        return returnValue;
    }

    /**
     * Each view builder names a view, installs its map function only when the view has none yet,
     * and returns a new query. The version string "1" identifies the index Couchbase Lite has
     * built, so a changed map function needs a new version or the old index stays in use.
     */
    Query todoReminderQuery()
    {
        View authUser = couchbaseManager.getView("toDoReminderQuery");
        if (authUser.getMap() == null) {
            authUser.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_TODO".equals(type) && couchbaseManager.markDeleted(document) == false) {
                        Object reminderGMT = document.get("reminderGMT");
                        if(reminderGMT != null) {
                            emitter.emit(document.get("reminderGMT"), document);
                        }
                    }
                }
            }, "1");
        }
        return authUser.createQuery();
    }


    Query dueDateToDoQuery()
    {
        View authUser = couchbaseManager.getView("dueDateQuery");
        if (authUser.getMap() == null) {
            authUser.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_TODO".equals(type) && couchbaseManager.markDeleted(document) == false) {
                        emitter.emit(document.get("dueGMT"), document);
                    }
                }
            }, "1");
        }
        return authUser.createQuery();
    }


    Query notCompletedTodoQuery()
    {
        View authUser = couchbaseManager.getView("notCompletedToDoQuery");
        if (authUser.getMap() == null) {
            authUser.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_TODO".equals(type) && couchbaseManager.markDeleted(document) == false && document.get("completedGMT") == null) {
                        emitter.emit(document.get("dueGMT"), document);
                    }
                }
            }, "1");
        }
        return authUser.createQuery();
    }
    Query completedTodoQuery()
    {
        View authUser = couchbaseManager.getView("completedToDoQuery");
        if (authUser.getMap() == null) {
            authUser.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_TODO".equals(type) && couchbaseManager.markDeleted(document) == false && document.get("completedGMT") != null) {
                        emitter.emit(document.get("completedGMT"), document);
                    }
                }
            }, "1");
        }
        return authUser.createQuery();
    }
    Query completedTodoWithIdQuery()
    {
        View authUser = couchbaseManager.getView("completedToDoWithIdQuery");
        if (authUser.getMap() == null) {
            authUser.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_TODO".equals(type) && couchbaseManager.markDeleted(document) == false && document.get("_id") != null) {
                        emitter.emit(document.get("_id"), document);
                    }
                }
            }, "1");
        }
        return authUser.createQuery();
    }

}
