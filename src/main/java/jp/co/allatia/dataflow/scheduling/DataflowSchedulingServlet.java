/*
 * Launches a Dataflow template job for each GET request, passing it a prebuilt event serialized as
 * JSON. At startup, init walks the deployed web root for job.properties files, checks the required
 * keys and gathers per-event property, value and type lists into eventProper. createEvent then
 * turns each entry into an Event held in eventMap, and a Dataflow client is built with
 * application-default credentials. doGet looks up the requested event, and createJaskson
 * deep-clones it with a fresh create time before doGet sends a launch request carrying that JSON
 * and streaming=false. Fields are written only during init and are read afterwards by requests.
 */
package jp.co.allatia.dataflow.scheduling;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.dataflow.Dataflow;
import com.google.api.services.dataflow.model.LaunchTemplateParameters;
import com.google.api.services.dataflow.model.LaunchTemplateResponse;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.allatia.stateengine.constant.Constant.TYPE_DEF;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.util.DeepCloneUtils;
import jp.co.allatia.stateengine.util.JacksonUtils;
import jp.co.allatia.stateengine.util.NumberUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@WebServlet(
		name = "AllatiaDataFlowBatch",
		value = "/allatia-dataflow-batch"
)

public class DataflowSchedulingServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(DataflowSchedulingServlet.class.getName());

	private static final long serialVersionUID = 7002518092671927922L;

	//本ファイルパス
	private static final String JOB_PROPERTIES_NAME = "job.properties";

	/** job.propertiesをマップに読み込み */
	private Map<String, Map<String, String>> eventProper =  Maps.newHashMap();

	/** event */
	private Map<String, Event> eventMap =  Maps.newHashMap();

	/** プロジェクトID */
	private String projectid;

	/** リージョンID */
	private String location;

	/** テンプレート */
	private String template;

	/** ジョブ名頭文字 */
	private String jobname;

	/** dataflowサービスのルートURL（未設定ならクライアントの既定） */
	private String rootUrl;

	/** dataflowサービス */
	private Dataflow dataflowService;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// A missing parameter gives null, which finds no entry in eventMap, so createJaskson
		// throws.
		String eventStr = req.getParameter("event");
      	log.info("event:「" + eventStr+"」");
	    // The single name is passed as a one-element varargs array, so the JSON is a list holding
	    // one event.
	    String jasksonEventstr = createJaskson(eventStr);

		LaunchTemplateParameters parameters = new LaunchTemplateParameters();
      	Map<String,String> map = new HashMap<String,String>();
      	map.put("eventJacksonStr",jasksonEventstr);
      	map.put("streaming","false");
		// The timestamp is appended to the millisecond, so launches get distinct job names unless
		// two start in the same millisecond.
		parameters.setJobName(jobname+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")));
		parameters.setParameters(map);

		Dataflow.Projects.Locations.Templates.Launch request;
        try {
            // IOException is wrapped unchecked because doGet declares no checked exceptions.
            request = dataflowService.projects().locations().templates()
                    .launch(projectid, location, parameters);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        request.setGcsPath(template);
        // false makes the service really start the job rather than only validate the template.
        request.setValidateOnly(false);
        LaunchTemplateResponse response;
        try {
            response = request.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

	    log.info("JobId:"+response.getJob().getId());
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Every *.properties file under the web root is collected, then only those named exactly
		// job.properties are used.
		String path = config.getServletContext().getRealPath("/");
		List<File> listFiles = Lists.newArrayList();
		this.getAllFileName(path,listFiles);
		boolean hasSetFile = false;
		for(File file:listFiles) {
			// If several job.properties files exist, each is applied in turn, and later values
			// overwrite earlier scalar settings and event entries.
			if(!file.getName().equals("job.properties")) {
				continue;
			}
			hasSetFile = true;
			Properties properties = new Properties();
			// load a properties file
			try {
			    // Loading through a UTF-8 reader keeps non-ASCII values intact, unlike loading
			    // from the raw stream.
			    properties.load(new InputStreamReader(new FileInputStream(file),"utf-8"));
			} catch (IOException e) {
				throw new ServletException(e);
			}

			// ObjectUtils.toString turns a missing key into an empty string, so absent and blank
			// values both fail this check.
			if(StringUtils.isEmpty(ObjectUtils.toString(properties.get("projectId")))) {
				throw new RuntimeException("projectId未設定");
			}

			if(StringUtils.isEmpty(ObjectUtils.toString(properties.get("region")))) {
				throw new RuntimeException("region未設定");
			}

			if(StringUtils.isEmpty(ObjectUtils.toString(properties.get("templateLocation")))) {
				throw new RuntimeException("templateLocation未設定");
			}

			if(StringUtils.isEmpty(ObjectUtils.toString(properties.get("jobNamePrefix")))) {
				throw new RuntimeException("jobNamePrefix未設定");
			}

			if(StringUtils.isEmpty(ObjectUtils.toString(properties.get("eventName")))) {
				throw new RuntimeException("eventName未設定");
			} else {
				// Each listed name gets a fresh empty map, and later per-event keys fill it.
				for(String evtname: ObjectUtils.toString(properties.get("eventName")).split(",")) {
					eventProper.put(evtname, Maps.newHashMap());
				}
			}

			for (Object key : properties.keySet()) {
				// Values are trimmed, but the names split out of eventName above are not.
				String value = properties.getProperty(key.toString()).trim();

				if("projectId".equals(key.toString())) {
					projectid = value;
					continue;
				}

				if("region".equals(key.toString())) {
					location = value;
					continue;
				}

				if("eventName".equals(key.toString())) {
					continue;
				}

				if("templateLocation".equals(key.toString())) {
					template = value;
					continue;
				}

				if("jobNamePrefix".equals(key.toString())) {
					jobname = value;
					continue;
				}

				if("rootUrl".equals(key.toString())) {
					rootUrl = value;
					continue;
				}

				String eventName = null;
				String ppName = null;

				// Keys are split at the first dot: "sales#order.value" gives event "sales#order"
				// and part "value", while "a#b.x.value" gives part "x.value" and is rejected. Keys
				// without a dot are skipped.
				if(key.toString().indexOf(".") >= 0) {
					eventName = key.toString().substring(0, key.toString().indexOf("."));
					ppName = key.toString().substring(key.toString().indexOf(".")+1, key.toString().length());
				}

				if(StringUtils.isNotEmpty(ppName)) {
					if(!"property".equals(ppName) && !"value".equals(ppName) && !"type".equals(ppName)) {
						throw new RuntimeException("設定ファイル不正。eventのpropertyとvalueとtypeのProperty keyがありません。");
					} else {
						// The event prefix must appear in eventName. Otherwise get returns null
						// and the put fails.
						eventProper.get(eventName).put(ppName, value);
					}
				}
			 }
		}

		if(!hasSetFile) {
			throw new RuntimeException("job.properties設定ファイル存在しない");
		}

		// Runs after every file is read, so each event is built from the complete merged settings.
		this.createEvent();

		GoogleCredential credential;
        try {
            credential = GoogleCredential.getApplicationDefault()
                .createScoped(Arrays.asList(
                        "https://www.googleapis.com/auth/compute",
                        "https://www.googleapis.com/auth/cloud-platform",
                        "https://www.googleapis.com/auth/compute.readonly",
                        "https://www.googleapis.com/auth/userinfo.email"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        HttpTransport httpTransport;
        try {
            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }

        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The project id doubles as the client application name.
        Dataflow.Builder builder = new Dataflow.Builder(httpTransport, jsonFactory, credential)
            .setApplicationName(projectid);
        // rootUrl is optional. Without it the client's default endpoint is used.
        if (StringUtils.isNotEmpty(rootUrl)) {
            builder.setRootUrl(rootUrl);
        }
        dataflowService = builder.build();
	}

	private void createEvent() {

		// One timestamp is shared by all cached events. Each request replaces it on its own copy
		// anyway.
		LocalDateTime now = LocalDateTime.now();

		for(Map.Entry<String,Map<String, String>> entry:eventProper.entrySet()) {
			// Keys must contain '#'. For "sales#order", namespace is "sales" and event name is
			// "order".
			if(entry.getKey().indexOf("#") == -1){
				throw new RuntimeException("event name不正。namespaceが含まれていない。「"+entry.getKey()+"」");
			}

			Event event = new Event();
			event.setEventName(entry.getKey().substring(entry.getKey().indexOf("#") + 1));
			event.setNamespace(entry.getKey().substring(0, entry.getKey().indexOf("#")));
			event.setCreateTime(now);

			Map<String, Object> detail = Maps.newHashMap();
			// An event with no property entry, or an empty one, is cached without properties.
			if(entry.getValue().containsKey("property") && StringUtils.isNotEmpty(entry.getValue().get("property"))) {

				// String.split drops trailing empty strings, so property "a,b" with value "1,"
				// gives 2 versus 1 and fails here.
				if(entry.getValue().get("property").split(",").length != entry.getValue().get("value").split(",").length) {
					throw new RuntimeException("「"+entry.getKey()+"」のperpertyと valueの数合わない。");
				}

				if(entry.getValue().get("property").split(",").length != entry.getValue().get("type").split(",").length) {
					throw new RuntimeException("「"+entry.getKey()+"」のperpertyと typeの数合わない。");
				}

				int i = 0;
				String[] properName = entry.getValue().get("property").split(",");

				for(String valueStr: entry.getValue().get("value").split(",")) {
					// Position i pairs each value with its property name and its type. For
					// property "qty,flag", type "number,bool" and value "3,true", this gives qty→3
					// and flag→true.
					detail.put(properName[i], this.convert(valueStr, i, entry.getValue().get("type").split(",")[i]));
					i++;
				}

			}
			// Property stays unset rather than being set to an empty map.
			if(!detail.isEmpty()) {
				event.setProperty(detail);
			}

			eventMap.put(event.getFullEventName(), event);
		}
	}

	private String createJaskson(String...eventNames) {
		List<Event> eventList = Lists.newArrayList();
		LocalDateTime now = LocalDateTime.now();
		for(String eventname:eventNames) {
			Event event = eventMap.get(eventname);
			if(event == null) {
				throw new RuntimeException("存在しないeventがリクエストされています。「"+eventname+"」");
			}
			// Cloning keeps the cached template unchanged, since concurrent requests set create
			// times only on their own copies.
			event = DeepCloneUtils.deepClone(event);
			event.setCreateTime(now);
			eventList.add(event);
		}
		String eventStr = JacksonUtils.writeValueAsString(eventList);

		return eventStr;
	}

	/**
	 * index is the value's position in the comma list and is used only in the error message.
	 */
	private Object convert(String str,int index,String type) {

		// Type names are compared against the TYPE_DEF constants exactly, and any other name
		// throws.
		if(type.equals(TYPE_DEF.STRING)) {
			return str;
		} else if(type.equals(TYPE_DEF.DATE)) {
			return TypeConverter.convert(str).toLocalDate();
		} else if(type.equals(TYPE_DEF.DATE_TIME)) {
			return TypeConverter.convert(str).toLocalDateTime();
		} else if(type.equals(TYPE_DEF.NUMBER)) {
			return NumberUtils.toNumber(str);
		} else if(type.equals(TYPE_DEF.BOOL)) {
			return Boolean.valueOf(str);
		} else {
			throw new RuntimeException("変換できないデータ:「"+str+"」 「"+index+"」行目");
		}
	}

	/**
	 * Recurses depth-first and appends matches to the caller's list instead of returning a new
	 * one.
	 */
	private void getAllFileName(String path,List<File> listFiles) {
		File file = new File(path);
		File[] files = file.listFiles();
		for(File childFile : files) {
		    if(childFile.isDirectory()) {
		    	this.getAllFileName(childFile.getAbsolutePath(),listFiles);
		    } else {
		    	// The length check keeps substring in range. For "job.properties" (14 chars),
		    	// substring(4,14) is "properties", so the file is kept.
		    	if(! (childFile.getName().length() >= 10 && "properties".equals(childFile.getName().substring(childFile.getName().length()-10, childFile.getName().length())))) {
		    		continue;
		    	}
		    	listFiles.add(childFile);
		    }
		}
	}
}
