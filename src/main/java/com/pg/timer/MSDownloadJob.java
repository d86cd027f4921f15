/*
 * Runs as a Quartz job that, for cloud 1, starts OneDrive backups when the cloud carries the
 * OneDrive flag and an active license. executeInternal sizes a fixed pool by policy count and
 * seeds it with policy tasks; a Timer blocks on that pool's completions and submits a new policy
 * task for each one that finishes, so policies are visited in turn from the shared static list. A
 * policy task waits until the policy's schedule is about one minute away, guards the run with an
 * "SCH_" MemoryStore entry, and hands the policy's users to uploadFiles on userPool. uploadFiles
 * spreads users over a 25-thread pool with a second Timer refilling it, and each user ends in
 * processUser, which creates an event hub entry and asks msService for the delta changes.
 * executeInternal returns after submitting; the work continues on the pools and timers.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.NavigableSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not run two executions of this job detail at once, and job data is stored back after
 * each run; executeInternal also skips when another instance is running on the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MSDownloadJob extends  QuartzJobBean implements Job {
	/**
	 * Set through setMsService; QuartzJobBean applies job data map and scheduler context entries
	 * as bean properties before executeInternal, and until then this is null.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	private Set<String> userUnderProcess = new HashSet<>();
	/**
	 * Policy names handed out by getPolicyForProcessing; a name is removed only when the policy
	 * turns out to have no OneDrive-enabled users. It is a plain HashSet touched by the policy
	 * pool threads.
	 */
	private Set<String> policyUnderProcess = new HashSet<>();
	private static Logger logger = LogManager.getLogger(MSDownloadJob.class);
	/**
	 * Static work queue of policies, shared by every instance of the job: executeInternal resets
	 * it to empty, and getPolicyForProcessing refills it from msService when it runs dry and pops
	 * from its head.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

	/**
	 * The policy timer and its task are built only while null, so the polling task is scheduled at
	 * most once per job instance.
	 */
	private TimerTask userTimerTask = null;
	private Timer userTimer = null;
	private TimerTask policyTimerTask = null;
	private Timer policyTimer = null;
	/**
	 * Completion service over a cached thread pool that runs one uploadFiles task per scheduled
	 * policy; executeInternal replaces it on each run.
	 */
	CompletionService<String> userPool = null; 
	
	
	
	
    /**
     * Entry point Quartz calls on each trigger firing. Returns early if another job instance is
     * executing under the same trigger; otherwise it checks the cloud, builds the pools and starts
     * the policy cycle, then returns while the pools keep working.
     */
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
	
    	try {
    		List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
    		if(jobs != null && !jobs.isEmpty()) {
    			for (JobExecutionContext job : jobs) {
    				// The current instance is excluded so it does not count itself; only a
    				// different job object on the same trigger stops the run.
    				if (job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
    					logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "+this);
    					return;
    				}
    			}
    		}
		} catch (SchedulerException e) {
			logger.debug(""+e );
			logger.error(""+e.getCause());
		}
		
		logger.debug("....msDownload job started...");
		
		ExecutorService executor = null;
		try {
			// Only the cloud with id 1 is handled.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			
			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
			if(isOneDriveForBusinessBackupEnabled) {
				if(cloud !=null ) {
					logger.debug("......cloud val...."+cloud.getCloudName());
				}
				// The service may report zero threads, in which case the global thread limit
				// applies.
				long threadSize = msService.getThreadSize(cloud.getCloudId(),cloud.getCloudName());
				if(threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}
				
				// Without a valid license the worker sleeps 1,200,000 ms (20 minutes) before
				// returning; with DisallowConcurrentExecution this also holds back the next firing
				// of this job.
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if(!licenseActive) {
					logger.debug("....license inactive no crawl....");
					Thread.sleep(1_200_000);
					return;
				}
				
				// When policies exist, their count overrides the thread size, one pool thread per
				// policy: with 3 policies, 3 policy tasks run at once and each pulls a different
				// policy from the queue.
				List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId);
				if(!CollectionUtils.isEmpty(policyList)) {
					threadSize = policyList.size();
				}
					
				logger.debug(" threads val........"+threadSize);
				int threadSizeVal = (int)threadSize;
				// newFixedThreadPool rejects a size below 1 with IllegalArgumentException, which
				// ends the run through the catch below.
				executor = Executors.newFixedThreadPool(threadSizeVal);
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				userPool = new ExecutorCompletionService<String>(userExecutor);
				
				// Starting with an empty queue makes the first getPolicyForProcessing call load
				// the policies for the "onedrive" product type.
				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				logger.debug("... get officeBackupPolicyList list ... "+officeBackupPolicyList.size());
				
				// The polling timer is started before the seed tasks so each finished policy task
				// gets replaced; the loop then submits threadSizeVal first-time tasks, which use
				// the stricter first-time check in isBackupAllowed.
				checkThreadStatusAndStartScheduleForPolicy(cloud, executor,pool);
				for (int i=0;i<threadSizeVal;i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::"+i);
					initiatePolicySchedules(cloud, executor,pool,true);
				}	
			}
			else {
				// Same 20-minute sleep as the license case.
				logger.debug("...odb not enabled.... so sleep for 20 mins...");
				Thread.sleep(1_200_000);
			}
			logger.debug(" exit upload part.........."+isOneDriveForBusinessBackupEnabled);
		} catch (Exception e) {
			logger.error(" exception in backup upload job......."+e.getMessage());
			logger.trace("exception in backup upload job ......."+e);
		}
		
		logger.debug("....msDownload job ended...");
	}
	
	/**
	 * True only when the validity period, compared as epoch milliseconds, has not passed and the
	 * status code is exactly "ACTIVE", compared case-sensitively.
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		boolean isLicenseValid=false;
		boolean isLicenseActive = cloud.getValidityPeriod() >= System.currentTimeMillis() && cloud.getStatusCode().equals("ACTIVE");			
		if(isLicenseActive) {
			isLicenseValid=true;
		}
		return isLicenseValid;
	}
	
	/**
	 * The flag counts as set when any detail entry carries that name, compared ignoring case; its
	 * value is not read. Nulls are removed from the cloud's own list first, so the Cloud object is
	 * changed in place.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
		boolean isOneDriveBackupEnabled = false;
		List<CloudCustomisableDetails>	list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if(!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails == null || StringUtils.isEmpty(cloudPluginDetails.getName())) {
					continue;
				}
				if ("OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())){
					isOneDriveBackupEnabled = true;
					break;
				}
			}
		}
		return isOneDriveBackupEnabled;
	}
	
	/**
	 * Submits schdeuleUsersForPolicy with a fixed "" result, so the futures the policy timer takes
	 * carry no data and only signal that a slot is free.
	 */
	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor,CompletionService<String> pool,boolean firstTime) {
		logger.debug("starting policy schedules ............... :");
		Runnable schedulePolicyJob = () -> schdeuleUsersForPolicy(cloud, executor,pool,firstTime);
		pool.submit(schedulePolicyJob, "");
	}	
	
	/**
	 * Starts the polling timer once: after 100 ms and then about every 1000 ms it blocks on
	 * pool.take() until a policy task finishes and submits a replacement with firstTime false,
	 * keeping threadSizeVal policy tasks in flight. take() only returns completed futures, so the
	 * isDone check always holds. A Timer runs its tasks on one thread, so a blocked take() delays
	 * the next run instead of overlapping it.
	 */
	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,CompletionService<String> pool) {
		if(policyTimer==null) {
			policyTimer = new Timer();
		}
		if(policyTimerTask==null) {
			policyTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>" + future.get());
							initiatePolicySchedules(cloud, executor,pool,false);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
						logger.trace("" + e);
					}
				}
			};
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			policyTimer.schedule(policyTimerTask, 100, 1000);
		}
	}
	
	/**
	 * Hands the user list to uploadFiles on the given pool, here always userPool, so the policy
	 * task can return and free its slot while users are processed.
	 */
	private void initiateMSDeltaQueries(Cloud cloud, CompletionService<String> pool,List<User> usersList) {
		logger.debug("Files to backup latest............... :");
		Runnable uploadJob = () -> uploadFiles(cloud, pool,usersList);
		pool.submit(uploadJob, "");
	}

	/**
	 * One policy task: takes the next policy from the queue and, if no SCH_ entry marks it and its
	 * schedule is due, waits 60 s, loads its OneDrive-enabled users and passes them to
	 * uploadFiles. Exceptions are logged so the future still completes and the timer submits the
	 * next task.
	 */
	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool,boolean firstTime) {
		
		try {
			OfficeBackupPolicy oneDriveBackupPolicy = getPolicyForProcessing(cloud.getCloudId(),"onedrive");
			logger.debug("... entering scheduleusersforpolicy... "+oneDriveBackupPolicy);
			if(oneDriveBackupPolicy != null) {
				logger.debug(policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())+"... entering scheduleusersforpolicy... "+oneDriveBackupPolicy);
				
				// An existing SCH_ entry means this policy is already scheduled or running, so the
				// task ends at once.
				if(MemoryStore.get("SCH_"+oneDriveBackupPolicy.getPolicyName())==null) {
					boolean isBackupAllowed = isBackupAllowed(oneDriveBackupPolicy,firstTime);
					logger.debug(oneDriveBackupPolicy.getPolicyName()+"... is Backup allowed.... "+isBackupAllowed);
					if(isBackupAllowed) {
						logger.debug("....inside schdeuleUsersForPolicy.........."+oneDriveBackupPolicy.getPolicyName());
						try { 
							// isBackupAllowed returns true only with the schedule one minute away,
							// so this 60-second wait lands the user run near the scheduled minute;
							// an interrupt just cuts the wait short.
							Thread.sleep(60_000);
						} catch (InterruptedException e) {}
					
						List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(),oneDriveBackupPolicy.getPolicyName());
						List<User> users = new ArrayList<>();
						// Users without OneDrive backup enabled are dropped here; the list
						// reaching uploadFiles is therefore non-empty, which uploadFiles relies on
						// for its first element.
						for (User user : allUsersForOfficeBackupPolicy) {
							if(!user.isOnedriveBkpEnabled()) {
								continue;
							}
							users.add(user);
						}
						if(CollectionUtils.isEmpty(users)) {
							logger.debug("... no users available for policy.... "+oneDriveBackupPolicy.getPolicyName());
							// Releasing the name lets the policy count as free again in
							// policyUnderProcess.
							policyUnderProcess.remove(oneDriveBackupPolicy.getPolicyName());
						}
						else {
							logger.debug("... get users list ... "+users.size()); 
							logger.debug("Creating thread for users for policy name ::"+oneDriveBackupPolicy.getPolicyName());
							// The SCH_ entry is removed before the hand-off; uploadFiles removes
							// it again after its own 50-second wait.
							MemoryStore.delete("SCH_"+oneDriveBackupPolicy.getPolicyName());
							initiateMSDeltaQueries(cloud, userPool, users);
						}
						logger.debug("Thread ready for next File11 .... "+officeBackupPolicyList.size());
					}
				}
			}
			else {
				logger.error(".. no policy for ");
			}
		
		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... "+e.getMessage());
			logger.trace("exception inside BackupUploadJob ...."+e);
		}
		logger.error("completed users for schedule wait for next retry>>>>");
	}
	
	/**
	 * Returns true at most once per SCH_ entry. getNextScheduledMinute gives minutes to the next
	 * run; on later passes a value of 2 or less makes the thread sleep that many minutes and then
	 * treat the schedule as one minute away, while on the first pass only an exact 1 qualifies.
	 * Example: next run in 2 minutes, firstTime false: sleep 120,000 ms, set to 1, allowed if no
	 * SCH_ entry. Next run in 30 minutes: false at once, and the timer moves on to the next
	 * policy.
	 */
	private boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy,boolean firstTime) {
		boolean isBackupAllowed = false;
		long nextSchedule = getNextScheduledMinute(oneDriveBackupPolicy);
		String policyName = oneDriveBackupPolicy.getPolicyName();
		
		if(!firstTime) {
			if(nextSchedule<=2) {
				try {
					logger.debug(oneDriveBackupPolicy.getPolicyName()+"....wait for mins..."+nextSchedule);
					// If interrupted, nextSchedule keeps its computed value, so only an original
					// value of 1 still passes below.
					Thread.sleep(nextSchedule*60_000);
					nextSchedule=1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}

		if(nextSchedule == 1) {
			logger.debug("... wait for backup schedule to start in 1 min for policy ..."+policyName);
			if(MemoryStore.get("SCH_"+policyName)==null) {
				logger.debug("... enable backup for policy ... "+policyName);
				// Later tasks for the same policy see this entry and stop at the check in
				// schdeuleUsersForPolicy.
				MemoryStore.add("SCH_"+policyName, 90000);
				isBackupAllowed = true;
			}
			else {
				logger.debug("... already backup enable for policy ... "+policyName);
				isBackupAllowed = false;
			}
		}
		return isBackupAllowed;
	}
	
	/**
	 * Appends every policy of the product type to the static queue and returns that same list, so
	 * the assignment in getPolicyForProcessing keeps the same object.
	 */
	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId,String productType) {
		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId,productType);
		for (OfficeBackupPolicy policy : policyList) {
			officeBackupPolicyList.add(policy);
		}
		return officeBackupPolicyList;
	}
	
	/**
	 * After 1 s and then about once a second, the timer blocks until one user task finishes; if
	 * users remain it submits another, otherwise it shuts down the executor and cancels both the
	 * timer and the task, which ends the timer thread.
	 */
	public void checkThreadStatusAndStartUploadForUser(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool, ListIterator<User> iterator, long batchStartTime) {
		
		// each run of users (one per policy) has its own timer
		Timer userBackupTimer = new Timer();
		TimerTask userBackupTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				try {
					logger.debug("Check the task is completed>>>>>>>>");
					Future<String> future = pool.take();
					if(future.isDone()) {
						logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
						if(iterator.hasNext()) {
							processUserFiles(cloud, executor, pool, iterator, batchStartTime);
						}
						else {
							executor.shutdown();
							userBackupTimer.cancel();
							cancel();
						}
					}
				}catch(Exception e) {
					logger.debug("Error in checkThreadStatusAndStartUpload"+e);
					logger.debug(""+e);
				}
			}
		};
		userBackupTimer.schedule(userBackupTimerTask, 1000, 1000);
	}
	
	/**
	 * Submits processUser with a "" result; the result only signals completion to the user timer.
	 */
	private void processUserFiles(Cloud cloud,ExecutorService executor, CompletionService<String> pool, ListIterator<User> iterator, long batchStartTime) {
		logger.debug("......processUserFiles......... :");
		Runnable uploadJob = () -> processUser(cloud, executor,pool, iterator, batchStartTime);
		pool.submit(uploadJob, "");
	}
	
	/**
	 * Pulls one user under the iterator's lock so two pool threads never receive the same user; a
	 * task that finds the iterator empty shuts the executor down.
	 */
	private void processUser(Cloud cloud, ExecutorService executor, CompletionService<String> pool, ListIterator<User> iterator, long batchStartTime) {
		User user = null;
		synchronized (iterator) {
			if(iterator.hasNext()) {
				user = iterator.next();
			}
		}
		if(user != null) {
			logger.debug(user.getOdbPolicyName()+"...process started user...."+user.getUserName());
			uploadUserFiles(cloud, user,batchStartTime);
			logger.debug(user.getOdbPolicyName()+"...process ended user...."+user.getUserName());
		}
		else {
			// With fewer users than the 25 seed tasks, surplus tasks arrive here; after shutdown,
			// queued tasks still run, and any later submit from the user timer is rejected and
			// lands in its catch.
			executor.shutdown();
			logger.debug(".....shutdown....");
		}
	}
	
	/**
	 * Runs one policy's users. The policy is looked up through the first user's name, the user
	 * list is reloaded for that policy, and one batchStartTime is stamped for the whole run. Users
	 * are spread over a 25-thread pool seeded with 25 tasks and kept full by the user timer; after
	 * 50 s the SCH_ entry is removed and this method returns while user tasks may still be
	 * running.
	 */
	private void uploadFiles(Cloud cloud, CompletionService<String> pool1,List<User> usersList) {
		logger.debug("..start of upload files...");
		
		// usersList is non-empty here because schdeuleUsersForPolicy calls this only with at least
		// one user.
		User firstUser = usersList.get(0);
		logger.debug("...userpolicy...."+firstUser.getOdbPolicyName());
		OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), firstUser.getUserName());
		
		logger.debug(officeBackupPolicy+"...userpolicy1...."+firstUser.getOdbPolicyName());
		
		msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(),officeBackupPolicy.getPolicyName());
		
		logger.debug("...userpolicy2...."+firstUser.getOdbPolicyName());
		
		long batchStartTime = System.currentTimeMillis();
		
		// The reloaded list is not filtered on OneDrive backup; uploadUserFiles checks that per
		// user before processing.
		usersList = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy.getPolicyName());
		List<User> userInfoListlocal = new ArrayList<User>();
		userInfoListlocal.addAll(usersList);
		logger.debug("....policy and users..."+officeBackupPolicy.getPolicyName()+"..."+userInfoListlocal.size());
		int threadSizeVal = 25;
		ExecutorService executor = Executors.newFixedThreadPool(threadSizeVal);
		ListIterator<User> iterator = usersList.listIterator();
		CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
		// The timer is started before the seed tasks; its first take() blocks until one of them
		// finishes.
		checkThreadStatusAndStartUploadForUser(cloud, executor, pool, iterator,batchStartTime);
		for (int i=0;i<threadSizeVal;i++) {
			logger.debug("Creating thread for first time>>>>>>>>> i value::"+i);
			processUserFiles(cloud, executor,pool, iterator,batchStartTime);
		}
		try {
			logger.debug("...wait to start next process... ");
			// The SCH_ entry is released after this 50-second wait whether or not user tasks have
			// finished.
			Thread.sleep(50_000);
		} catch (Exception ex) {}
		MemoryStore.delete("SCH_"+officeBackupPolicy.getPolicyName());
		logger.debug(".... completed usersList....................");
	}
	
	/**
	 * Prepares one user's backup: skips users with no device or with a restore that suspends
	 * backup, loads the policy and its local copy, decides whether the included or excluded folder
	 * paths changed, then adds the user's own folders and calls processUser when the user is
	 * active and OneDrive-enabled.
	 */
	private void uploadUserFiles(Cloud cloud, User user, long batchStartTime) {
		OfficeBackupPolicy officeBackupPolicy = null;
		OfficeBackupPolicy policyFromLocal = null;
		logger.debug("....inside for loopslatest.........."+user.getUserName());
		boolean isPolicyModified = false;
		String userName = user.getUserName();
		Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);
		if(device == null) {
			logger.debug("...device does not exist for user ... "+userName);
			return;
		}
		RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());
		if(restoreEvents!=null && restoreEvents.isSuspendBackup()) {
			logger.error(".....restore is running so backup cannot continue...  ");
			return;
		}
		int cloudId = cloud.getCloudId();
		// officeBackupPolicy is still null here, so the policy is always fetched for this user.
		if(officeBackupPolicy==null) {
			officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), user.getUserName());
		}
		 policyFromLocal =  msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), officeBackupPolicy.getPolicyName());
		logger.debug(userName+"... policy..local.. "+policyFromLocal);
		// User-defined folders are copied into the policy folder types, keeping only id and path.
		List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
		List<ExcludedFolders> exclusionbackupFolders = new ArrayList<ExcludedFolders>();
		if(device != null) {
			List<UserDefinedFolders> userDefinedFoldersList = msService
					.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
					BackupFolders backupFolderElement = new BackupFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					inclusionbackupFolders.add(backupFolderElement);
				}
			}
	
			List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService
					.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
					ExcludedFolders backupFolderElement = new ExcludedFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					exclusionbackupFolders.add(backupFolderElement);
				}
			}
			
			// CollectionUtils.isEmpty covers both null and empty, so afterwards both lists are
			// non-null and the addAll calls below can run.
			if (CollectionUtils.isEmpty(officeBackupPolicy.getOdBackupFolders())) {
				officeBackupPolicy.setOdBackupFolders(new ArrayList<BackupFolders>());
			}
	
			if (CollectionUtils.isEmpty(officeBackupPolicy.getOdExcludedFolders())) {
				officeBackupPolicy.setOdExcludedFolders(new ArrayList<ExcludedFolders>());
			}
		}
		if(policyFromLocal==null) {
			logger.debug("..... policy local .... null..");
		}
		// Same timestamp: folder path lists are compared in order, so [A, B] against [B, A] counts
		// as modified although the same folders appear; nothing is saved in this branch.
		if(policyFromLocal != null && officeBackupPolicy.getLastModifiedTimestamp() == policyFromLocal.getLastModifiedTimestamp() ) {
			List<BackupFolders> backupFolders = officeBackupPolicy.getOdBackupFolders();
			List<BackupFolders> backupFoldersLocal = policyFromLocal.getOdBackupFolders();
			if(CollectionUtils.isEmpty(backupFolders)) {
				backupFolders = new ArrayList<BackupFolders>();
			}
			if(CollectionUtils.isEmpty(backupFoldersLocal)) {
				backupFoldersLocal = new ArrayList<BackupFolders>();
			}
			List<ExcludedFolders> excludedFolders = officeBackupPolicy.getOdExcludedFolders();
			List<ExcludedFolders> excludedFoldersLocal = policyFromLocal.getOdExcludedFolders();
			if(CollectionUtils.isEmpty(excludedFolders)) {
				excludedFolders = new ArrayList<ExcludedFolders>();
			}
			if(CollectionUtils.isEmpty(excludedFoldersLocal)) {
				excludedFoldersLocal = new ArrayList<ExcludedFolders>();
			}
			List<String> backupFoldStr = new ArrayList<String>();
			List<String> backupFoldLocalStr = new ArrayList<String>();
			List<String> excludedFoldStr = new ArrayList<String>();
			List<String> excludedFoldLocalStr = new ArrayList<String>();
			for (BackupFolders folders : backupFolders) {
				backupFoldStr.add(folders.getFolderPath());
			}
			for (BackupFolders folders : backupFoldersLocal) {
				backupFoldLocalStr.add(folders.getFolderPath());
			}
			
			for (ExcludedFolders folders : excludedFolders) {
				excludedFoldStr.add(folders.getFolderPath());
			}
			for (ExcludedFolders folders : excludedFoldersLocal) {
				excludedFoldLocalStr.add(folders.getFolderPath());
			}
			logger.debug("....folllsss........."+backupFoldStr.size()+".."+backupFoldLocalStr.size()+"...exc.."+excludedFoldStr.size()+"..."+excludedFoldLocalStr.size());
			boolean allElementsPresent = backupFoldStr.equals(backupFoldLocalStr) && excludedFoldStr.equals(excludedFoldLocalStr);
			if(!allElementsPresent) {
				isPolicyModified = true;
			}
			
		}
		else {
			// No local copy: the server policy serves as the local one and isPolicyModified stays
			// false.
			if(policyFromLocal == null) {
				policyFromLocal = officeBackupPolicy;
			}
			else {
				// Different timestamp: the same ordered path comparison decides isPolicyModified.
				isPolicyModified = false;
				List<BackupFolders> backupFolders = officeBackupPolicy.getOdBackupFolders();
				List<BackupFolders> backupFoldersLocal = policyFromLocal.getOdBackupFolders();
				if(CollectionUtils.isEmpty(backupFolders)) {
					backupFolders = new ArrayList<BackupFolders>();
				}
				if(CollectionUtils.isEmpty(backupFoldersLocal)) {
					backupFoldersLocal = new ArrayList<BackupFolders>();
				}
				List<ExcludedFolders> excludedFolders = officeBackupPolicy.getOdExcludedFolders();
				List<ExcludedFolders> excludedFoldersLocal = policyFromLocal.getOdExcludedFolders();
				if(CollectionUtils.isEmpty(excludedFolders)) {
					excludedFolders = new ArrayList<ExcludedFolders>();
				}
				if(CollectionUtils.isEmpty(excludedFoldersLocal)) {
					excludedFoldersLocal = new ArrayList<ExcludedFolders>();
				}
				List<String> backupFoldStr = new ArrayList<String>();
				List<String> backupFoldLocalStr = new ArrayList<String>();
				List<String> excludedFoldStr = new ArrayList<String>();
				List<String> excludedFoldLocalStr = new ArrayList<String>();
				for (BackupFolders folders : backupFolders) {
					backupFoldStr.add(folders.getFolderPath());
				}
				for (BackupFolders folders : backupFoldersLocal) {
					backupFoldLocalStr.add(folders.getFolderPath());
				}
				
				for (ExcludedFolders folders : excludedFolders) {
					excludedFoldStr.add(folders.getFolderPath());
				}
				for (ExcludedFolders folders : excludedFoldersLocal) {
					excludedFoldLocalStr.add(folders.getFolderPath());
				}
				logger.debug("....folllsss........."+backupFoldStr.size()+".."+backupFoldLocalStr.size()+"...exc.."+excludedFoldStr.size()+"..."+excludedFoldLocalStr.size());
				boolean allElementsPresent = backupFoldStr.equals(backupFoldLocalStr) && excludedFoldStr.equals(excludedFoldLocalStr);
				if(!allElementsPresent) {
					isPolicyModified = true;
				}
			}
			// Saved on the no-local-copy and changed-timestamp paths only, and before the user's
			// folders are added below.
			msService.saveOfficeBackupPolicy(cloud.getCloudId(),officeBackupPolicy);
			
		}
		// the user's own folders count for this user's run, not in the policy or its local copy
		officeBackupPolicy.getOdBackupFolders().addAll(inclusionbackupFolders);
		officeBackupPolicy.getOdExcludedFolders().addAll(exclusionbackupFolders);

			try {
				// Only active users with OneDrive backup enabled are processed; others just fall
				// through to the log line.
				if(user != null && user.isActive() && user.isOnedriveBkpEnabled() ) {
					logger.debug(user.getUserName()+" %%%%%%% process started for user ...");
					processUser(user, cloud, officeBackupPolicy,policyFromLocal, isPolicyModified,batchStartTime);
					logger.debug(user.getUserName()+" %%%%%%% process ended for user ...");
					userUnderProcess.remove(user.getUserName());
				}
				logger.debug(user.getUserName()+"Thread ready for next user .... "+userUnderProcess.size());
			}catch(Exception e) {
				e.printStackTrace();
				logger.error("exception inside BackupUploadJob .... "+e.getMessage());
				logger.trace("exception inside BackupUploadJob ...."+e);
			}
	}
	
	/**
	 * Formats epoch milliseconds as "dd-MMM-yyyy HH:mm:ss" in the default time zone and locale;
	 * null or 0 gives "", and a formatting error also leaves "". Used for logging in processUser.
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {
		String dateStringFormat = "";

		if (null != deviceCreatedDate && deviceCreatedDate != 0) {
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				Date dateD = new Date(deviceCreatedDate);
				dateStringFormat = df2.format(dateD);

			} catch (Exception e) {

			}
		} else {
			return dateStringFormat;
		}
		return dateStringFormat;
	}
	
	/**
	 * Final step for one user: skips missing, blocked or deleted devices and policies set for
	 * another component, then, unless a backup is already pending for the device, creates a
	 * START_BACKUP event hub entry, runs the delta changes with its id and batchStartTime, and
	 * updates the entry's OneDrive status.
	 */
	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy policyFromLocal, boolean isPolicyModified, long batchStartTime) {
		try {
			String userName = user.getUserName();
			logger.debug("Processing "+userName);
			Device device =  msService.getODDeviceForUserName(cloud.getCloudId(), userName);
			if(device == null) {
				logger.debug("... no onedrive device for user... "+userName);
				return;
			}
			if(device.isBlocked() || device.isDeleted() ) {
				logger.debug("... device blocked for user... "+userName);
				return;
			}
			
			// The policy's getOdMsAppBluKrypt value must equal this component's name, ignoring
			// case; a null value also fails the check.
			if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getOdMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getOdMsAppBluKrypt());
				return;
			}

			// The check uses the local copy's policy name; processDeltaChangesForUserDrive then
			// gets both copies and isPolicyModified.
			boolean alreadyBkpStarted = isBkpAlreadyStarted(cloud, device, userName,policyFromLocal.getPolicyName());
			
			logger.debug(userName+"....ready for backup ..."+alreadyBkpStarted+"...starttime..."+batchStartTime+"..dateinformat..."+getDateInFormat(batchStartTime));
			
			if(!alreadyBkpStarted) {
				// If the event hub save fails, updateEventHub returns null and toString throws
				// into the catch below, so no delta processing happens for this user.
				ObjectId eventHubId = updateEventHub(cloud, device);
				msService.processDeltaChangesForUserDrive(user, cloud, oneDriveBackupPolicy,policyFromLocal,isPolicyModified,eventHubId.toString(),batchStartTime);
				msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
			}
			else {
				logger.debug("... backup already forced....");
			}
			logger.debug(" processed user .............. "+userName);
		}
		catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}
	
	/**
	 * True when any of three signs of pending work is found: the device overview reports
	 * INTERRUPTED with reason "1996", an event hub entry for the device has action START_BACKUP or
	 * FULL_BACKUP (ignoring case, whatever its status), or msService reports a current batch for
	 * the policy, user and device. Entries made by updateEventHub carry START_BACKUP, so while
	 * getEventHubForDeviceUUID still returns one, later runs skip this device.
	 */
	private boolean isBkpAlreadyStarted(Cloud cloud, Device device,String userName,String policyName) {
		DeviceBackupOverView deviceBackupOverView = msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(),device.getDeviceUUID());
		if(deviceBackupOverView != null  && "INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus()) && "1996".equals(deviceBackupOverView.getReason())) {
			logger.error(".....overload limit reached and deferred so wait..");
			return true;
		}
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(),device.getDeviceUUID());
		if(!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if(eventHub != null && ("START_BACKUP".equalsIgnoreCase(eventHub.getAction()) || "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) ) {
					logger.debug("... already eventhub created for users .... "+userName);
					return true;
				}
			}
		}
		List<ODBBackupBatch> batchlist =  msService.getCurrentBatch(policyName, userName, device.getDeviceUUID());
		if(!CollectionUtils.isEmpty(batchlist)) {
			logger.debug("... already batchlist is not empty  .... "+userName);
			return true;
		}
		return false;
	}
	
	/**
	 * Synchronized on the job instance, so policy tasks running in parallel each pop a different
	 * head entry. When the queue is empty it reloads; if still empty it sleeps 10 s while holding
	 * the lock and returns null. Either branch below removes and returns the head;
	 * policyUnderProcess only gains the name. Example: queue [P1, P2] yields P1, then P2, and the
	 * third call reloads the policies.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId,String productType) {
		if(CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicyList = getPolicyListForProcessing(cloudId,productType);
			if(CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(10_000);
				}catch(Exception e) {}
				return null;
			}
		}
		logger.debug("....policy list .... "+officeBackupPolicyList.size());
		OfficeBackupPolicy oneDriveBackupPolicy = null;
		if(!CollectionUtils.isEmpty(officeBackupPolicyList)) {
			oneDriveBackupPolicy = officeBackupPolicyList.get(0);
		}
		if(oneDriveBackupPolicy !=null) {
			if(policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			}
			else {
				policyUnderProcess.add(oneDriveBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			}
		}
		if(oneDriveBackupPolicy == null) {
			try {
				logger.debug("... wait for next policy... ");
				Thread.sleep(10_000);
			} catch (InterruptedException e) {}
		}
		logger.debug("...after list size....."+officeBackupPolicyList.size());
		return oneDriveBackupPolicy;
	}
	
	
	/**
	 * Returns whole minutes until the policy's next scheduled start, or 12 when it has no
	 * schedules. Next occurrences of each schedule day are collected, the first one after now is
	 * taken (or the earliest if none is later), and its distance from the current time with
	 * seconds zeroed is floored to minutes. Example: schedule today at 10:00 and now 09:59:20; the
	 * same-day date gets the current seconds, 10:00:20, against 09:59:00, about 80 s, giving 1.
	 */
	private static long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {
		List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getOdSchedules());
		if (list != null && !list.isEmpty()) {
			NavigableSet<Date> dates = new TreeSet<>();
			getAppropriateDatesForSchedules(list, dates, 0);
			// If every start time fails to parse or no schedule lists days, dates stays empty and
			// Collections.min below throws NoSuchElementException to the caller's catch.
			Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
			NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<>();
			getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);
			Date currentDate = Calendar.getInstance().getTime();
			currentDate.setSeconds(0);
			Date nextScheduleDate;
			if (highestDateUpUntilNow == null) {
				nextScheduleDate = Collections.min(dates);
			} else {
				nextScheduleDate = highestDateUpUntilNow;
			}
			logger.debug("Next scheduled Date:" + nextScheduleDate);
			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.SECOND, 0);
			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();
			long nextScheduleMinute;
			// Example: 30 minutes past the chosen date gives 1440 - 30 = 1410.
			if (timeDiff <= 0) {
				// schedule already passed: count the remaining minutes within a day
				long minutesPerDay = 24 * 60;
				nextScheduleMinute = minutesPerDay - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			} else {
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			}
			// A zero result recomputes from the clock through recursion, so 0 is never returned to
			// isBackupAllowed.
			if (nextScheduleMinute == 0) {
				//case when current time is equal to next scheduled minute is zero
				logger.debug("Next schedule minute is zero");
				nextScheduleMinute = getNextScheduledMinute(oneDriveBackupPolicy);
			}
			logger.debug(oneDriveBackupPolicy.getPolicyName()+"..NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
			return nextScheduleMinute;
		} else {
			logger.debug("Schedule List is null or empty after retry so set default 12 mins");
			return 12;
		}
	}
	
	/**
	 * Parses a bracketed, comma-separated list such as "[1, 3,5]" into {1, 3, 5} after stripping
	 * brackets and whitespace; "[]" leaves one empty piece and Integer.parseInt throws
	 * NumberFormatException.
	 */
	public static int[] toIntArray1(String input) {
	    String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
	    String[] split = beforeSplit.split("\\,");
	    int[] result = new int[split.length];
	    for (int i = 0; i < split.length; i++) {
	        result[i] = Integer.parseInt(split[i]);
	    }
	    return result;
	}
	
	/**
	 * Copies each Schedule into a ScheduleTO with an empty container name; a null or empty input
	 * gives an empty list, which getNextScheduledMinute turns into its 12-minute default.
	 */
	private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
		List<ScheduleTO> list = new ArrayList<>();
		if (!CollectionUtils.isEmpty(schedulesList)) {
			for (Schedule schedule : schedulesList) {
				ScheduleTO scheduleTO = new ScheduleTO();
				scheduleTO.setScheduleName(schedule.getScheduleName());
				scheduleTO.setStartTime(schedule.getTime());
				scheduleTO.setDayArray(schedule.getDayArray());
				scheduleTO.setBackupType(schedule.getBackupType());
				scheduleTO.setContainerName("");
				list.add(scheduleTO);
			}

		}
		return list;

	}

	/**
	 * For each day in each schedule, adds a date at the schedule's HH:mm: the next occurrence with
	 * checkPrevSchedule 0, the previous one with 1. Day numbers are compared directly with
	 * Calendar.DAY_OF_WEEK, Sunday 1 to Saturday 7. Example on a Wednesday (4): day 6 moves +2
	 * days in mode 0 and -5 in mode 1; day 2 moves +5 in mode 0 and -2 in mode 1. A start time
	 * that fails to parse is logged and skipped.
	 */
	private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
			int checkPrevSchedule) {
		for (ScheduleTO scheduleTO : list) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date date1;
			try {
				date1 = sdf.parse(scheduleTO.getStartTime());
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();

						if (i > dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, i - dayOfWeek - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {

							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i == dayOfWeek) {
							// Today's occurrence takes the current seconds rather than the parsed
							// 0, and moves a week forward in mode 0 if already past, or a week
							// back in mode 1 if still ahead.
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, currentSeconds);
							if (checkPrevSchedule == 0
									&& Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else if (checkPrevSchedule == 1
									&& Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DATE, -7);
							}
							dates.add(calendar1.getTime());
						}
					}
				}
			} catch (ParseException e) {
				logger.trace(""+e);
				logger.error("Exception getting schedules " + e.getMessage());
			}
		}
	}

	/**
	 * Saves a new event hub entry marked as started by "Schedule": action START_BACKUP, status
	 * CREATED, OneDrive status STARTED, aimed at the device's user name and UUID. Returns the
	 * saved id, or null when the save throws.
	 */
	public ObjectId updateEventHub(Cloud cloud, Device device) {
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {
			int cloudId = cloud.getCloudId();
			String deviceUUID = device.getDeviceUUID();
			String userName = device.getUserName();
			String actionByUserName = "Schedule";
			logger.debug("... creating event hub....");
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(actionByUserName);
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
			eventHub.setActionToUserName(userName);
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
			String action = PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString();
			eventHub.setAction(action);
			eventHubId = msService.saveEventHubAction(cloudId, eventHub);
		} catch (Exception e) {
			logger.error("... exception trying to save eventhub ..." + e.getMessage());
		}
		return eventHubId;
	}

}
