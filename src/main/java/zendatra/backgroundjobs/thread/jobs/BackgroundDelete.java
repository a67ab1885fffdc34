/*
 * Deletes a list of items in bulk as a background job. initJob parses and removes duplicates from
 * the requested type:id items and rejects empty or over-limit requests. processJob picks a delete
 * service by each item's type and runs it as the job user. It records failures per item and saves
 * progress at intervals, then marks the job COMPLETED. initJob must run first, since it fills
 * m_idList and m_totalItems.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.WorkspaceUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.bean.ItemsBulkAction;
import zendatra.shared.SharedObjects;

import java.util.List;

/**
 * Executes Services in a loop to perform bulk delete operations.
 */
public class BackgroundDelete extends BackgroundJobThread
{
	/**
	 * Limit on distinct requested items, read from BulkDeleteMaxItems (default 1000).
	 */
	private final int F_BULK_DELETE_MAX = SharedObjects.getEnvironmentInt("BulkDeleteMaxItems", 1000);

	private ItemsBulkAction m_job;
	/**
	 * Distinct item strings from the request, set in initJob and walked in order by processJob.
	 */
	private List<String> m_idList;

	public BackgroundDelete(String jsonRequest, StatusBean bean, String jobId, String user)
	{
		super(jsonRequest, bean, jobId, user);
	}

	/**
	 * Returns 1 to continue, or 2 after setting FAILED with zero items processed when there are no
	 * items or more than the limit.
	 */
	@Override
	public int initJob()
	{
		m_ws = WorkspaceUtils.getWorkspace("system");
		m_job = (ItemsBulkAction) JsonUtils.parseToBean(ItemsBulkAction.class, m_jobJSON);
		if (m_job == null) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDeleteNoItems",	null));

			return EXIT;
		}
		m_idList = StringUtils.appendListFromSequenceSimple(null, m_job.getItemIds());
		// Make sure no duplicates are present in the list.
		m_idList = BackgroundJobUtils.removeDuplicates(m_idList);
		m_totalItems = m_idList.size();

		if (m_totalItems.intValue() == 0) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDeleteNoItems",	null));

			return EXIT;
		}

		if (m_totalItems.intValue() > F_BULK_DELETE_MAX) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDeleteTooManyItems", null, Integer.valueOf(F_BULK_DELETE_MAX)));

			return EXIT;
		}

		return CONTINUE;
	}

	@Override
	public int processJob() throws Throwable
	{
		Thread.currentThread().setName("bg_delete_" + m_jobId + "_" + m_user);

		int numProcessed = 0;
		for (String item : m_idList) {
			// items are given as "type:id", e.g. "fFileGUID:ABC1", "dDocName:ABC2", "dID:12345"
			if (item.isEmpty()) {
				// Empty items and items without a colon are recorded as failed and counted as
				// processed before they are skipped.
				addFailedItem(null, LocaleResources.getString("csBulkActionsDeleteItemIsEmpty",	null));
				numProcessed++;
				continue;
			}

			// Splits at the first colon, so dID:12:3 gives type dID and id 12:3.
			int tok = item.indexOf(':');
			if (tok < 0) {
				addFailedItem(item, LocaleResources.getString("csBulkActionsDeleteItemTypeUnknown",	null, item));
				numProcessed++;
				continue;
			}

			String type = item.substring(0, tok);
			String id = item.substring(tok + 1);

			BackgroundServiceExecutor svcExecutor = new BackgroundServiceExecutor(m_user, m_ws);
			String idcService = null;
			if ("fFileGUID".equals(type)) {
				idcService = "FLD_DELETE";
				// For fFileGUID the whole type:id string goes into item, while the other types
				// pass only the bare id.
				svcExecutor.m_binder.putLocal("item", item);
				svcExecutor.m_binder.putLocal("PermanentDelete", "1");

			} else if ("dID".equals(type)) {
				idcService = "DELETE_REV_EX";
				svcExecutor.m_binder.putLocal("dID", id);
			} else if ("dDocName".equals(type)){
				idcService = "DELETE_DOC";
				svcExecutor.m_binder.putLocal("dDocName", id);
			}

			// idcService stays null for any other type, which is recorded as an unknown type.
			if (null != idcService) {
				svcExecutor.m_binder.putLocal("IdcService", idcService);
				try {
					svcExecutor.executeService(idcService);
					int statusCode = DataBinderUtils.getInteger(svcExecutor.m_binder,
							"StatusCode", 0);
					if (statusCode < 0) {
						String statusMessage = svcExecutor.m_binder.getLocal("StatusMessage");
						if (null == statusMessage || statusMessage.isEmpty()) {
							statusMessage = "!csBulkActionsUnknownDeleteError";
						}

						statusMessage  = LocaleResources.localizeMessage(statusMessage, null);

						// Failures are keyed by the bare id, without its type.
						addFailedItem(id, statusMessage);
					}
				} catch (ServiceException se) {
					String statusMessage = svcExecutor.m_binder.getLocal("StatusMessage");	
					if (null == statusMessage || statusMessage.isEmpty()) {
						statusMessage = se.getMessage();
					}
					statusMessage  = LocaleResources.localizeMessage(statusMessage, null);

					addFailedItem(id, statusMessage);
				}
			} else {
				addFailedItem(id, LocaleResources.getString("csBulkActionsDeleteItemTypeUnknown",	null, type));
			}

			// Store the status every F_UPDATE_DB_MOD items
			numProcessed++;
			// For example 5 of 12 gives round(41.67) = 42 percent.
			int progress = Math.round((numProcessed * 100f) / m_totalItems.intValue());
			m_statusBean.setCompletedPercentage(progress);
			m_statusBean.setItemsProcessed(numProcessed);
			if ((numProcessed % F_UPDATE_DB_MOD == 0) && !updateStatus()) {
				// If the job failed, abort
				return EXIT;
			}	
		}

		// Reached after every item whatever the failures per item; they stay in the failed-item
		// list while the job reports COMPLETED.
		m_statusBean.setState(JobState.COMPLETED);
		m_statusBean.setCompletedPercentage(100);
		m_statusBean.setItemsProcessed(numProcessed);
		m_statusBean.setTotalItemsCount(m_totalItems);
		m_statusBean.setMessage(null);

		if (!markJobEnded()) {
			return EXIT;
		}

		return CONTINUE;
	}

	public static Object idcVersionInfo(Object obj) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174211 $";
	}
}
