/*
 * Stores items for each store id in an OpenSearch index named from that id, and keeps backup jobs
 * for those indices in step with the index lifecycle. Each item operation builds a
 * StoragePersistenceHandler over the currently tracked OpenSearchService. Read, update and delete
 * check the caller's rights on the loaded item, and create and update check them on the new item.
 * When an item is written into a missing index, a backup job is scheduled for it. When this server
 * becomes master, jobs for all store indices are rescheduled, and an index-deleted event removes
 * the matching job. The default backup setting is shared state: event handlers replace it, and the
 * schedule methods read it.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class StorageServiceImpl implements StorageService, BpcService {

  private static final Logger LOGGER = LogManager.getLogger(StorageServiceImpl.class);

  /**
   * Index names are this prefix plus the lowercased store id. The same prefix picks out store
   * indices in restartBackupJobs and in the index-deleted handler.
   */
  private static final String INDEX_PREFIX = "bpc-store-";

  /**
   * Backup job ids are this prefix plus a key. Deletion in IndexDeletedEventHandler rebuilds the
   * id from this prefix and the alias, so both sides must use the same prefix.
   */
  private static final String BACKUP_JOB_PREFIX = "core:storageservice:";
  public static final String DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME = "defaultStorageServiceIndicesBackup";


  private final BundleContext bundleContext;

  /**
   * Not final because the setting-updated handler swaps it at runtime. While it is null, both
   * schedule methods do nothing.
   */
  private Setting defaultStorageServiceIndicesBackupSetting;
  /**
   * Both trackers stay null when the service is built without a bundle context.
   */
  private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;
  private BpcServicesTracker<BackupManager> backupManagerTracker = null;


  private final EventRegistration eventRegistration;

  /**
   * Creates the service trackers only when a bundle context exists. It then registers three
   * handlers: one for updates of the default backup setting in module "_core", one for index
   * deletion, and one for server mode changes.
   */
  public StorageServiceImpl(BundleContext bundleContext, Setting defaultStorageServiceIndicesBackupSetting) {
    this.bundleContext = bundleContext;
    this.defaultStorageServiceIndicesBackupSetting = defaultStorageServiceIndicesBackupSetting;

    if (bundleContext != null) {
      openSearchServiceTracker = new BpcServicesTracker<>(bundleContext,
          OpenSearchService.class);
      backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    } else {
      LOGGER.warn("BundleContext is null? Hopefully this is just an integration test.");
    }

    eventRegistration = new EventRegistration(bundleContext);
    eventRegistration.forModuleUpdatedEvents("_core",
        DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME,
        new DefaultStorageServiceIndicesBackupSettingUpdatedEventHandler());
    eventRegistration.forOpenSearchPluginEvents(new IndexDeletedEventHandler());
    eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
  }

  @Override
  public void shutdownService() {
    LOGGER.info("shutdownService");
    // Releases the trackers through BpcServicesTracker.stopAll and then drops every handler
    // registered in the constructor.
    BpcServicesTracker.stopAll(this);
    eventRegistration.unregisterAllEventHandler();
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }


  /**
   * Reacts only to OpenSearch plugin events that carry an "IndexDeleted" property. That property
   * is read as a map whose "aliasOfBpcIndex" entry names the removed index alias.
   */
  private class IndexDeletedEventHandler extends AbstractEventHandler {

    @Override
    protected boolean canProcessEvent(Event event) {
      return Arrays.asList(event.getPropertyNames()).contains("IndexDeleted");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void processEvent(Event event) {
      LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
      var msg = (Map<String, String>) event.getProperty("IndexDeleted");
      var aliasOfDeletedBpcIndex = msg.get("aliasOfBpcIndex");
      // Only aliases with the store prefix have jobs here. For example, alias "bpc-store-orders"
      // leads to deleting job "core:storageservice:bpc-store-orders".
      if (aliasOfDeletedBpcIndex != null && aliasOfDeletedBpcIndex.startsWith(INDEX_PREFIX)) {
        try {
          backupManagerTracker.getService()
              .deleteBackupJob(BACKUP_JOB_PREFIX + aliasOfDeletedBpcIndex);
        } catch (Exception ex) {
          // Failures, including a missing BackupManager, are logged and not rethrown, so the event
          // dispatch is not interrupted.
          LOGGER.error("Failed to process the index deleted event: {}", event, ex);
        }
      }
    }
  }

  private class DefaultStorageServiceIndicesBackupSettingUpdatedEventHandler extends
      AbstractSettingUpdatedEventHandler {

    @Override
    public void processSetting(Setting setting) {
      LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
      // Later calls to restartBackupJobs and scheduleBackupJobForIndexAliases use this new
      // setting. Jobs that are already scheduled are not touched here.
      defaultStorageServiceIndicesBackupSetting = setting;
    }
  }

  private class MasterOrSlaveModeChangedEventHandler extends
      AbstractServerModeChangedEventHandler {

    @Override
    public void processThisIsNowTheMasterServer(
        ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
      LOGGER.info(
          "{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}",
          this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
      // Only a switch to master reschedules jobs. A switch to slave only logs.
      restartBackupJobs();
    }

    @Override
    public void processThisIsNowASlaveServer(
        ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
      LOGGER.info(
          "{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}",
          this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
    }
  }


  /**
   * Synchronized so that concurrent restarts do not interleave. It scans every index, keeps those
   * whose index name starts with the store prefix, and derives a backup setting for each from the
   * default setting and that index's aliases. All resulting entries go to the BackupManager in one
   * call. Every listed exception is logged here and not thrown to the caller.
   */
  public synchronized void restartBackupJobs() {
    LOGGER.info("restartBackupJobs");
    if (defaultStorageServiceIndicesBackupSetting != null) {
      try {
        var backupJobEntries = new ArrayList<BackupJobScheduleActionEntryDTO>();
        var allIndices = getOpenSearchService().getIndexInfos();
        for (var indexInfo : allIndices.values()) {
          if (indexInfo.getIndex().startsWith(INDEX_PREFIX)) {
            // The job id uses the key built from the setting's indices, not the raw index name.
            var backupSetting = BackupSettingFactory.createFrom(defaultStorageServiceIndicesBackupSetting, indexInfo.getAliases());
            var backupJobEntry = new BackupJobScheduleActionEntryDTO(
                BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(),
                BackupSetting.asMap(backupSetting));
            backupJobEntries.add(backupJobEntry);
          }
        }
        // The BackupManager is not called when no store index exists.
        if (!backupJobEntries.isEmpty()) {
          backupManagerTracker.getService().scheduleBackupJobs(backupJobEntries);
        }
      } catch (ServiceNotFoundException ex) {
        LOGGER.error("Cannot schedule a storage service backup job without the BackupManager");
      } catch (OpenSearchRelatedException e) {
        LOGGER.warn("Ignoring storage service backup exception.", e);
      } catch (JsonGenerationException ex) {
        LOGGER.error("Unexpected error while converting a backup setting from JSON.", ex);
      }
    }
  }

  /**
   * Builds one job from the default setting for the given aliases. A missing BackupManager
   * propagates as ServiceNotFoundException, while a JSON conversion error is only logged.
   */
  private void scheduleBackupJobForIndexAliases(Set<String> aliases) throws ServiceNotFoundException {
    LOGGER.info("scheduleBackupJobForIndexAliases aliases={}", aliases);
    if (defaultStorageServiceIndicesBackupSetting != null) {
      try {
        var backupSetting = BackupSettingFactory.createFrom(defaultStorageServiceIndicesBackupSetting, aliases);
        var backupJobEntry = new BackupJobScheduleActionEntryDTO(
            BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(),
            BackupSetting.asMap(backupSetting));
        backupManagerTracker.getService().scheduleBackupJobs(List.of(backupJobEntry));
      } catch (JsonGenerationException ex) {
        LOGGER.error("Unexpected error while converting a backup setting from JSON.", ex);
      }
    }
  }

  /**
   * Wraps a single alias and logs a missing service instead of throwing. Because of this, item
   * creation does not fail when no BackupManager is available.
   */
  private void scheduleBackupJobForIndexAlias(String alias) {
    LOGGER.info("scheduleBackupJobForIndexAlias alias={}", alias);
    try {
      scheduleBackupJobForIndexAliases(SetUtil.setOf(alias));
    } catch (ServiceNotFoundException ex) {
      LOGGER.error("Failed to schedule a backup job for the index alias: " + alias + " due to a missing service.", ex);
    }
  }

  @Override
  public String getIndexName(String storeId) {
    // OpenSearch requires lowercase index names, so "Orders" becomes "bpc-store-orders". Store ids
    // that differ only in case therefore share one index.
    return (INDEX_PREFIX + storeId).toLowerCase();
  }

  @Override
  public Set<String> getIndexNames(Set<String> storeIDs) {
    var result = new HashSet<String>();
    if (storeIDs != null) {
      for (var storeID : storeIDs) {
        var indexName = getIndexName(storeID);
        result.add(indexName);
      }
    }
    return result;
  }

  public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
    return openSearchServiceTracker.getService();
  }

  @Override
  public StoreItems getItems(String storeId, Integer start, Integer limit, String query,
                             String filtersAsJsonArray, String sort, String timeZoneId, UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException,
      StoreNotFoundException {
    // The time zone id is dropped; the call delegates to the overload without it.
    return getItems(storeId, start, limit, query, filtersAsJsonArray, sort, userSession);
  }

  @Override
  public StoreItems getItems(String storeId, Integer start, Integer limit, String query,
                             String filtersAsJsonArray, String sort, UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException,
      StoreNotFoundException {
    LOGGER.info(
        "getItems storeId={}, start={}, limit={}, query={}, filtersAsJsonArray={}, sort={}, userSession=...",
        storeId, start, limit, query, filtersAsJsonArray, sort);

    List<BpcDataFilter> filters = null;
    // A null or empty string leaves filters null. Any parse failure is turned into a
    // StorageGeneralException with the JSON-parse error code.
    if (!StringUtil.isNullOrEmpty(filtersAsJsonArray)) {
      try {
        filters = BpcDataFilter.fromJsonArray(filtersAsJsonArray);
      } catch (Exception ex) {
        throw new StorageGeneralException(BpcErrorCode.STORAGE_JSON_PARSE_EXCEPTION,
            "Parsing a JSON filters string to a BpcDataFilter list failed.", ex);
      }
    }

    List<BpcDataSort> sorts = null;
    if (!StringUtil.isNullOrEmpty(sort)) {
      try {
        // The JSON array form is tried first, and any exception falls back to the compact sort
        // format. An exception from the fallback is not caught here.
        sorts = BpcDataSort.fromJsonArray(sort);
      } catch (Exception ex) {
        sorts = BpcDataSort.fromCompactFormat(sort);
      }
    }

    return getItems(storeId, start, limit, query, filters, sorts, userSession);
  }

  @Override
  public StoreItems getItems(String storeId, Integer start, Integer limit, String query,
                             List<BpcDataFilter> filters, List<BpcDataSort> sorts, String timeZoneId,
                             UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException {
    // The time zone id is dropped here as well.
    return getItems(storeId, start, limit, query, filters, sorts, userSession);
  }

  @Override
  public StoreItems getItems(String storeId, Integer start, Integer limit, String query,
                             List<BpcDataFilter> filters, List<BpcDataSort> sorts,
                             UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException {
    LOGGER.info(
        "getItems storeId={}, start={}, limit={}, query={}, filters={}, sorts={}, userSession=...",
        storeId, start, limit, query, filters, sorts);

    // Missing or negative offsets start at the first hit, so -5 becomes 0.
    if ((start == null) || (start < 0)) {
      start = 0;
      LOGGER.debug("No 'start' parameter given or out of range. Set start to {}", start);
    }

    // The page size is capped: null, negative values or values above 10000 all become 10000. For
    // example, 20000 becomes 10000, while 0 is kept as 0.
    if ((limit == null) || (limit < 0) || (limit > 10000)) {
      limit = 10000;
      LOGGER.debug("No 'limit' parameter given or out of range. Set limit to {}", limit);
    }

    var indexName = getIndexName(storeId);
    // A fresh handler is created per call, so it always wraps the service the tracker currently
    // returns.
    var persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());
    return persistenceHandler.loadStoreItems(indexName, storeId, start, limit, query, filters,
        sorts,
        userSession);
  }


  @Override
  public StoreItem getItem(String storeId, String itemId, UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException {
    LOGGER.info("getItem storeId={}, itemId={}, userSession=...", storeId, itemId);

    StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(
        getOpenSearchService());
    String indexName = getIndexName(storeId);
    // A missing store or item surfaces as an exception from loadStoreItem. Read rights are checked
    // only after the item is loaded.
    StoreItem storeItem = persistenceHandler.loadStoreItem(indexName, storeId, itemId);
    if (!storeItem.isReadableBy(userSession)) {
      throw new StoreItemRightsException(storeId, itemId);
    }
    return storeItem;
  }


  @Override
  public void createItem(String storeId, StoreItem storeItem, UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemExistsAlreadyException,
      StoreIndexPreparationException,
      StoreItemJsonException, StoreNotFoundException, StoreItemValidationException {
    LOGGER.info("createItem storeId={}, storeItem={}, userSession=...", storeId, storeItem);

    // Validation runs before any OpenSearch access, so invalid items never touch the index.
    validateStoreItemForCreateOrUpdate(storeItem, userSession);

    var persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());
    var indexName = getIndexName(storeId);

    try {
      // The two not-found exceptions mean the id is free. Any loaded item raises
      // StoreItemExistsAlreadyException, which the catch below does not swallow.
      StoreItem existingStoreItem = persistenceHandler.loadStoreItem(indexName, storeId,
          storeItem.getId());
      if (existingStoreItem != null) {
        throw new StoreItemExistsAlreadyException(storeId, storeItem.getId());
      }
    } catch (StoreNotFoundException | StoreItemNotFoundException e) {
      // All good
    }

    // The callback fires only when the index had to be created. It schedules a backup job using
    // the index name as the alias, before the first item is saved.
    persistenceHandler.createIndexIfMissing(indexName, new IfIndexWasMissingCallable() {
      @Override
      public void doSomethingWithTheMissingIndex(String indexName) {
        scheduleBackupJobForIndexAlias(indexName);
      }
    });
    persistenceHandler.saveStoreItem(indexName, storeId, storeItem);
  }


  @Override
  public StoreItem updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemRightsException,
      StoreIndexPreparationException, StoreNotFoundException,
      StoreItemJsonException, StoreItemValidationException {
    LOGGER.info("updateOrCreateItem storeId={}, storeItem={}, userSession=...", storeId, storeItem);

    validateStoreItemForCreateOrUpdate(storeItem, userSession);

    var persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());
    var indexName = getIndexName(storeId);

    StoreItem existingStoreItem = null;
    try {
      existingStoreItem = persistenceHandler.loadStoreItem(indexName, storeId,
          storeItem.getId());
      if (!existingStoreItem.isWriteableBy(userSession)) {
        throw new StoreItemRightsException(storeId, storeItem.getId());
      }
    } catch (StoreNotFoundException | StoreItemNotFoundException e) {
      // All good
    }

    // An identical item is not rewritten. When nothing existed, existingStoreItem is null and the
    // non-null item always differs, so it is saved.
    if (!Objects.equals(existingStoreItem, storeItem)) {
      persistenceHandler.createIndexIfMissing(indexName, new IfIndexWasMissingCallable() {
        @Override
        public void doSomethingWithTheMissingIndex(String indexName) {
          scheduleBackupJobForIndexAlias(indexName);
        }
      });
      persistenceHandler.saveStoreItem(indexName, storeId, storeItem);
    }
    return existingStoreItem;
  }

  @Override
  public StoreItem deleteItem(String storeId, String itemId, UserSession userSession)
      throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException,
      StoreItemNotFoundException, StoreItemRightsException {
    LOGGER.info("deleteItem storeId={}, itemId={}, userSession=...", storeId, itemId);

    var persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());
    var indexName = getIndexName(storeId);
    // A missing item throws StoreItemNotFoundException before any rights check. The loaded item is
    // returned after deletion, so the caller gets the removed value.
    var storeItem = persistenceHandler.loadStoreItem(indexName, storeId, itemId);
    if (!storeItem.isDeletableBy(userSession)) {
      throw new StoreItemRightsException(storeId, itemId);
    }

    persistenceHandler.deleteStoreItem(indexName, storeId, itemId);

    return storeItem;
  }


  /**
   * Checks run in a fixed order, and the first failure names the offending field in the exception:
   * "id", "value", "readRestriction", then "writeRestriction".
   */
  private void validateStoreItemForCreateOrUpdate(StoreItem storeItem, UserSession userSession)
      throws StoreItemValidationException {
    LOGGER.info("validateStoreItem storeItem=...");

    if (StringUtil.isNullOrEmpty(storeItem.getId())) {
      throw new StoreItemValidationException("id");
    }
    if (storeItem.getValue() == null) {
      throw new StoreItemValidationException("value");
    }
    ItemRestriction readRestriction = storeItem.getReadRestriction();
    // Both restrictions must exist, be valid and grant the calling session access. As a result, a
    // user cannot save an item whose read or write restriction excludes that same user.
    if ((readRestriction == null) || !readRestriction.isValid() || !readRestriction
        .hasAccess(userSession)) {
      throw new StoreItemValidationException("readRestriction");
    }
    ItemRestriction writeRestriction = storeItem.getWriteRestriction();
    if ((writeRestriction == null) || !writeRestriction.isValid() || !writeRestriction
        .hasAccess(userSession)) {
      throw new StoreItemValidationException("writeRestriction");
    }
  }


}
