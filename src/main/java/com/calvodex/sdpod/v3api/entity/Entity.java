/*
 * Holds one entity's metadata and keeps a static registry of all entities by name. The registry is
 * filled lazily from the metadata file and its includes the first time getAll or getByName finds
 * it empty. Loading builds each entity as plain, settings or relationship according to its "kind",
 * registers it, and declares its table to the data store when needed. Handler, validator,
 * transformer and listeners are created once per entity by double-checked locking on volatile
 * fields. Field lists are read and replaced under the entity's own lock.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A v3 API entity as described by the entity metadata (src/main/resources/v3api-entities.json): its name,
 * API path, table, key column, fields, parent entity (for child entities) and the classes of its handler,
 * validator, transformer, listeners and bean. The parts are created reflectively on first use, through a
 * constructor taking the entity (or its subclass) or a no-argument constructor.
 */
public class Entity {
	private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
	public static final String METADATA_FILE = "v3api-entities.json";
	/**
	 * A later registration with the same name replaces the earlier entity.
	 */
	private static final Map<String, Entity> BY_NAME = new ConcurrentHashMap<>();

	protected final JSONObject meta;
	protected final String name;
	protected final String pluralName;
	protected final String path;
	protected final String tableName;
	protected final String keyColumn;
	protected final String parentName;
	protected final String parentFieldName;
	protected final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();

	/**
	 * Created on first use. volatile ensures that a thread seeing a non-null value also sees the
	 * fully built object.
	 */
	private volatile APIHandler handler;
	private volatile DefaultEntityValidator validator;
	private volatile EntityTransformer transformer;
	private volatile List<EntityListener> listeners;

	public Entity(JSONObject meta) {
		this.meta = meta;
		this.name = meta.getString("name");
		// The default plural of "request" is "requests", while a settings entity keeps its name as
		// the plural. The path defaults to this plural.
		this.pluralName = meta.optString("plural", "settings".equals(meta.optString("kind")) ? name : name + "s");
		this.path = meta.optString("path", pluralName);
		this.tableName = meta.optString("table", null);
		this.keyColumn = meta.optString("key", null);
		this.parentName = meta.optString("parent", null);
		// A child entity without parent_field finds its parent id in a field named after the
		// parent entity.
		this.parentFieldName = meta.optString("parent_field", parentName);
		JSONArray arr = meta.optJSONArray("fields");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject f = arr.getJSONObject(i);
				// Names starting with udf_, or fields marked dynamic, become DynamicFields with no
				// holder. The map keeps the metadata order.
				Field field = f.getString("name").startsWith("udf_") || f.optBoolean("dynamic") ? new DynamicField(this, f) : new Field(this, f);
				fields.put(field.getName(), field);
			}
		}
	}

	// ---------------------------------------------------------------- registry

	/** Reads the metadata file from the classpath and registers its entities (replacing same-named ones). */
	public static synchronized void loadMetaData() throws Exception {
		loadMetaData(METADATA_FILE);
	}

	/** Reads one metadata file, then the files its "include" array names. */
	private static void loadMetaData(String resource) throws Exception {
		try (InputStream in = Entity.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("Entity metadata " + resource + " not found on the classpath");
			}
			// The whole resource is read as UTF-8 JSON. try-with-resources closes the stream even
			// when parsing fails.
			JSONObject doc = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// A file's own entities are registered before its includes, so an included file's
			// entity replaces a same-named one from the including file.
			loadMetaData(doc);
			JSONArray include = doc.optJSONArray("include");
			for (int i = 0; include != null && i < include.length(); i++) {
				loadMetaData(include.getString(i));
			}
		}
	}

	/** Registers the entities of a metadata document {"entities":[...]} . */
	public static synchronized void loadMetaData(JSONObject doc) {
		JSONArray arr = doc.getJSONArray("entities");
		for (int i = 0; i < arr.length(); i++) {
			// Each entity is registered before its table is declared. A failure part way through
			// leaves the earlier entities registered.
			Entity e = create(arr.getJSONObject(i));
			register(e);
			e.registerTableDefinition();
		}
		// The count covers the whole registry, not only this document.
		LOGGER.log(Level.INFO, "Entity metadata holds {0} entities", BY_NAME.size());
	}

	private static Entity create(JSONObject meta) {
		String kind = meta.optString("kind", "entity");
		if ("settings".equals(kind)) {
			return new SettingsEntity(meta);
		}
		if ("relationship".equals(kind)) {
			return new ManyToManyRelationship(meta);
		}
		return new Entity(meta);
	}

	/**
	 * Tells the store the key and columns of the entity's table when the data file did not declare the
	 * table, so generated keys go to the entity's key column.
	 */
	public void registerTableDefinition() {
		// Nothing is declared when the table or key column is unknown, or when the store already
		// has a definition for the table.
		if (tableName == null || keyColumn == null || com.adventnet.persistence.DataStore.getTableDefinition(tableName) != null) {
			return;
		}
		List<String> columns = new ArrayList<>();
		// Case-insensitive keys let a column's type be found however its name is cased.
		Map<String, String> types = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columns.add(keyColumn);
		types.put(keyColumn, "LONG");
		for (Field f : fields.values()) {
			// Only real columns of the entity's own table are added, each once. The key column
			// always comes first, as LONG.
			if (!f.isDummyColumn() && tableName.equalsIgnoreCase(f.getTableName()) && !columns.contains(f.getColumnName())) {
				columns.add(f.getColumnName());
				switch (f.getFieldType()) {
					// Dates and entity references are stored as LONG, and any type not listed here
					// falls to STRING.
					case LONG: case DATE: case ENTITY: types.put(f.getColumnName(), "LONG"); break;
					case INTEGER: types.put(f.getColumnName(), "INTEGER"); break;
					case DOUBLE: types.put(f.getColumnName(), "DOUBLE"); break;
					case BOOLEAN: types.put(f.getColumnName(), "BOOLEAN"); break;
					default: types.put(f.getColumnName(), "STRING");
				}
			}
		}
		com.adventnet.persistence.DataStore.register(new com.adventnet.db.persistence.metadata.TableDefinition(tableName, keyColumn, columns, types));
	}

	public static void register(Entity entity) {
		BY_NAME.put(entity.getName(), entity);
	}

	public static Collection<Entity> getAll() {
		if (BY_NAME.isEmpty()) {
			// A failed load is only logged, so the result can be empty and the next call tries the
			// load again.
			ensureLoaded();
		}
		return Collections.unmodifiableCollection(BY_NAME.values());
	}

	private static void ensureLoaded() {
		try {
			loadMetaData();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Entity metadata could not be loaded", e);
		}
	}

	/** The entity with this name, or null when the metadata has none. */
	public static Entity getByName(String name) {
		if (name == null) {
			return null;
		}
		if (BY_NAME.isEmpty()) {
			ensureLoaded();
		}
		return BY_NAME.get(name);
	}

	/** The top-level entity served at this API path (e.g. "requests"), or null. */
	public static Entity getByPath(String path) {
		if (path != null && path.startsWith("/")) {
			path = path.substring(1); // "/changes" names the same entity as "changes"
		}
		for (Entity e : getAll()) {
			// Only entities with no parent, or those marked top_level, are served at a root path.
			// The first match in the registry's iteration order is returned.
			if (e.getPath().equals(path) && (e.parentName == null || e.meta.optBoolean("top_level"))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The child entity of this entity served at this sub-path (e.g. "tasks" under a request), or null. A
	 * relationship is also reached from its other side, through that side's collection field of this name
	 * (e.g. "releases" under a change).
	 */
	public Entity getChildByPath(String childPath) {
		for (Entity e : getAll()) {
			// A direct child names this entity as its parent and matches the sub-path.
			if (name.equals(e.parentName) && e.getPath().equals(childPath)) {
				return e;
			}
		}
		Field f = fields.get(childPath);
		// Falls back to a collection field of this entity that refers to a relationship, and
		// returns that relationship.
		return f != null && f.isCollection() && f.getRefEntity() instanceof ManyToManyRelationship ? f.getRefEntity() : null;
	}

	// ---------------------------------------------------------------- metadata

	public String getName() { return name; }
	public String getEntityName() { return name; }
	public String getPluralName() { return pluralName; }
	public String getPath() { return path; }
	public String getTableName() { return tableName; }
	public String getKeyColumn() { return keyColumn; }
	public JSONObject getMeta() { return meta; }

	/** The history table of the entity (metadata "history_table"), or null when it keeps none. */
	public String getHistoryTable() { return meta.optString("history_table", null); }
	/** The diff table of the history (metadata "history_diff_table", default history table + "Diff"). */
	public String getHistoryDiffTable() {
		String table = getHistoryTable();
		// A history table "H" gives "HDiff" unless history_diff_table is set. No history table
		// gives null.
		return table == null ? null : meta.optString("history_diff_table", table + "Diff");
	}
	/** The column of a history row holding the record's id (metadata "history_fk_column", default ENTITYID). */
	public String getHistoryFKCol() { return meta.optString("history_fk_column", "ENTITYID"); }
	/** An entity-specific status code for a kind of error (metadata "error_codes"), 4001 when none is set. */
	public Long getErrorCode(String kind) {
		JSONObject codes = meta.optJSONObject("error_codes");
		// Only a code listed under the kind overrides the default; e.g. {"x": 4004} changes the
		// code for kind "x" alone.
		return codes != null && codes.has(kind) ? codes.getLong(kind) : 4001L;
	}
	/** Whether this entity is the given one or extends it (metadata "extends", followed up the chain). */
	public boolean isDescendantOf(Entity other) {
		if (other == null) {
			return false;
		}
		// Walks the "extends" chain by name through the registry and stops at a missing or unknown
		// name. For example, "a" extends "b" makes a.isDescendantOf(b) true. Names are compared,
		// not instances.
		for (Entity e = this; e != null; e = getByName(e.meta.optString("extends", null))) {
			if (e.getName().equals(other.getName())) {
				return true;
			}
		}
		return false;
	}
	public boolean isSysLogEnabled() { return meta.optBoolean("syslog", false); }

	/** Reached only by the program's own calls ("internal"): no client path serves it or links to it. */
	public boolean isInternal() { return meta.optBoolean("internal"); }
	/** Roles a user needs for this entity per operation, e.g. {"GET":["ViewRequests"]}. */
	public JSONObject getRoles() { return meta.optJSONObject("roles"); }
	/** The licensed module this entity belongs to, or null when it needs none. */
	public String getLicensedModule() { return meta.optString("licensed_module", null); }

	/**
	 * Looked up in the registry on each call. Null for a top-level entity.
	 */
	public Entity getParentEntity() { return getByName(parentName); }
	public String getParentEntityName() { return parentName; }

	/** The field of this (child) entity holding the id of its parent record. */
	public Field getParentField() {
		// Null when the entity has no parent, or when its parent field is not among the declared
		// fields.
		return parentFieldName == null ? null : fields.get(parentFieldName);
	}

	public synchronized Field getFieldByName(String fieldName) {
		return fieldName == null ? null : fields.get(fieldName);
	}

	public synchronized List<Field> getFields() {
		// Returns a copy, so callers can iterate while replaceUDFFields changes the map under the
		// same lock.
		return new ArrayList<>(fields.values());
	}

	/** The field that holds the record's additional fields (metadata "udf_holder"), or null. */
	public Field getUDFHolder() {
		for (Field f : getFields()) {
			// The first holder in field order wins.
			if (f.isUDFFieldHolder()) {
				return f;
			}
		}
		return null;
	}

	/** Puts these additional fields in place of the ones the udf holder field had. */
	public synchronized void replaceUDFFields(List<DynamicField> udfFields) {
		// Only run-time fields with a holder are removed, so metadata-declared udf_ fields stay.
		// New fields are appended, except that a name already present keeps its place and takes
		// the new field.
		fields.values().removeIf(DynamicField::isHeldUDF);
		for (DynamicField f : udfFields) {
			fields.put(f.getName(), f);
		}
	}

	/** The key field ("id"), or the field stored in the key column. */
	public Field getIdentifierField() {
		// The field named "id" wins, even when another field is stored in the key column.
		Field id = fields.get("id");
		if (id != null) {
			return id;
		}
		for (Field f : fields.values()) {
			if (keyColumn != null && keyColumn.equals(f.getColumnName())) {
				return f;
			}
		}
		return null;
	}

	/** The names of the fields shown when the entity is referred from another one (metadata "partial"). */
	public List<String> getPartialFieldNames() {
		List<String> list = new ArrayList<>();
		JSONArray arr = meta.optJSONArray("partial");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				list.add(arr.getString(i));
			}
		} else {
			// Without a "partial" list, a reference shows id, plus name when the entity has a name
			// field.
			list.add("id");
			if (fields.containsKey("name")) {
				list.add("name");
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- parts

	public APIHandler getHandlerInstance() {
		if (handler == null) {
			synchronized (this) {
				if (handler == null) {
					// Checked again under the lock, so concurrent first calls create only one
					// handler.
					handler = instantiate(meta.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler"), APIHandler.class);
				}
			}
		}
		return handler;
	}

	public DefaultEntityValidator getValidator() {
		if (validator == null) {
			synchronized (this) {
				if (validator == null) {
					validator = instantiate(meta.optString("validator", DefaultEntityValidator.class.getName()), DefaultEntityValidator.class);
				}
			}
		}
		return validator;
	}

	public EntityTransformer getTransformer() {
		if (transformer == null) {
			synchronized (this) {
				if (transformer == null) {
					transformer = instantiate(meta.optString("transformer", "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer"), EntityTransformer.class);
				}
			}
		}
		return transformer;
	}

	public List<EntityListener> getListeners() {
		if (listeners == null) {
			synchronized (this) {
				if (listeners == null) {
					List<EntityListener> list = new ArrayList<>();
					JSONArray arr = meta.optJSONArray("listeners");
					for (int i = 0; arr != null && i < arr.length(); i++) {
						// Listeners are created in metadata order. One that cannot be created
						// throws and leaves listeners unset, so the next call tries again.
						list.add(instantiate(arr.getString(i), EntityListener.class));
					}
					// Unmodifiable, and empty when the metadata lists no listeners.
					listeners = Collections.unmodifiableList(list);
				}
			}
		}
		return listeners;
	}

	/** A new, empty bean of this entity: of the bean class named in the metadata ("bean"), or a plain one. */
	public EntityBeanObject getNewBeanObject() {
		String beanClass = meta.optString("bean", null);
		// A named bean class goes through instantiate, so a bean with an entity constructor, such
		// as WorkOrder(Entity), receives this entity.
		return beanClass == null ? new EntityBeanObject(this) : instantiate(beanClass, EntityBeanObject.class);
	}

	/** Creates a part: constructor (Entity-type) first, then a no-argument constructor. */
	protected <T> T instantiate(String className, Class<T> type) {
		try {
			Class<?> cls = Class.forName(className);
			for (Constructor<?> c : cls.getConstructors()) {
				Class<?>[] p = c.getParameterTypes();
				// Takes the first public one-argument constructor whose parameter type accepts
				// this entity, for example Entity or this entity's own subclass.
				if (p.length == 1 && p[0].isInstance(this)) {
					return type.cast(c.newInstance(this));
				}
			}
			// Without such a constructor, a public no-argument one is required. Its absence
			// surfaces as an IllegalStateException.
			return type.cast(cls.getConstructor().newInstance());
		} catch (java.lang.reflect.InvocationTargetException e) {
			// An exception thrown by the constructor itself is reported as the cause, unwrapped
			// from InvocationTargetException.
			throw new IllegalStateException("Creating " + className + " for entity " + name + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className + " for entity " + name, e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
