/*
 * Stand-in for the app's backend. Every app request is posted to <base>/rest with a "method"
 * parameter; this in-memory server answers each method from the state that earlier calls left and
 * replies HTTP 200 with {"isSuccess":..,"message":..,"data":..}; a request without a method gets
 * HTTP 400 as text, and a method that fails inside gets HTTP 500 with the envelope. It also serves generated
 * PNG images under /img/, an apk under /apk/miniu.apk, and the four web pages the app shows
 * (agreement, wallet, rating history, index), made from its state. Tests and the start command load it
 * in-process: start() once, reset() before each test.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {

	private static final int PAGE_SIZE = 10;
	private static final String SERVICE_HX_UID = "miniu_service";
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Random RANDOM = new Random();

	private static HttpServer server;
	private static String base;

	private static int latestVersionCode;
	private static String latestVersionName;
	private static Map<String, String> lastRequests;
	private static Map<String, String> smsCodes;

	private static Map<String, UserRec> users;
	private static Map<String, String> sessions;
	private static Map<Integer, GoodsRec> goods;
	private static Set<String> praises;
	private static Set<String> collects;
	private static Set<String> follows;
	private static Map<Integer, List<CommentRec>> comments;
	private static List<ChannelRec> channels;
	private static List<String[]> brands;
	private static List<OrderRec> orders;
	private static List<AddressRec> addresses;
	private static List<Map<String, String>> goodsComplaints;
	private static List<Map<String, String>> orderComplaints;
	private static List<Map<String, String>> ratings;
	private static List<Map<String, String>> feedbacks;
	private static List<Map<String, String>> upgrades;
	private static int nextGoodsId;
	private static int nextCommentId;
	private static int nextOrderNo;
	private static long nextAddressId;

	static class UserRec {
		String userId;
		String phone;
		String countryCode;
		String password;
		String nickName;
		String avatar;
		int roleType;
		String area;
		String signature;
		String userCode;
		String realName;
		String email;
		String weixinAccount;
		String weiboXL;
		String taobao;
		String hxUId;
		String hxPwd;
		String serviceHxUId;
		int confirmStatus = 1;
		int isShowImgDLBtn = 1;
		int markCount;
		int scoreSum;
	}

	static class GoodsRec {
		int goodsId;
		String userId;
		String price;
		int isShowPrice;
		String depictRemark;
		String position;
		String goodsTags;
		int imagesCount;
		long createTime;
		int isSysRecommend;
		int isShowImgDLBtn;
		long complaintsCount;
	}

	static class CommentRec {
		int commentId;
		int goodsId;
		String fromUserId;
		String toUserId;
		int status;
		String content;
		long createTime;
	}

	static class OrderRec {
		String orderNo;
		boolean miniu;
		String applyUserId;
		String buyerUserId;
		int goodsId;
		String firstImageUrl;
		String depictRemark;
		String price;
		int orderNum;
		String leaveMsg;
		String consignee;
		String phone;
		String address;
		int orderStatus;
		long createTime;
		double totalAmount;
		double totalBailAmount;
		double totalBalanceAmount;
		List<WlRec> logistics = new ArrayList<WlRec>();
	}

	static class WlRec {
		long createTime;
		String content;
	}

	static class AddressRec {
		long id;
		String userId;
		String realName;
		String phone;
		String address;
	}

	static class ChannelRec {
		int channelId;
		String channelName;
		List<String> userIds = new ArrayList<String>();
	}

	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			reset();
		}
		System.setProperty("miniu.server", base);
		return base;
	}

	public static synchronized void reset() {
		latestVersionCode = 1;
		latestVersionName = "1.0";
		lastRequests = new HashMap<String, String>();
		smsCodes = new HashMap<String, String>();
		users = new LinkedHashMap<String, UserRec>();
		sessions = new HashMap<String, String>();
		goods = new LinkedHashMap<Integer, GoodsRec>();
		praises = new LinkedHashSet<String>();
		collects = new LinkedHashSet<String>();
		follows = new LinkedHashSet<String>();
		comments = new HashMap<Integer, List<CommentRec>>();
		channels = new ArrayList<ChannelRec>();
		brands = new ArrayList<String[]>();
		orders = new ArrayList<OrderRec>();
		addresses = new ArrayList<AddressRec>();
		goodsComplaints = new ArrayList<Map<String, String>>();
		orderComplaints = new ArrayList<Map<String, String>>();
		ratings = new ArrayList<Map<String, String>>();
		feedbacks = new ArrayList<Map<String, String>>();
		upgrades = new ArrayList<Map<String, String>>();
		nextGoodsId = 1;
		nextCommentId = 1;
		nextOrderNo = 1001;
		nextAddressId = 1;
		seed();
	}

	public static synchronized void setLatestVersion(int versionCode, String versionName) {
		latestVersionCode = versionCode;
		latestVersionName = versionName;
	}

	public static synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	public static synchronized String lastRequest(String method) {
		return lastRequests.get(method);
	}

	// ---------------------------------------------------------------------------------------------
	// seed data

	private static void seed() {
		long now = System.currentTimeMillis();
		String password = DigestUtils.md5Hex("123456");
		addUser("1", "13800000001", password, "Alice", 1, "上海", "喜欢逛街的Alice", "alice01");
		addUser("2", "13800000002", password, "Bob", 3, "香港", "香港认证买手，正品保证", "bob02");
		addUser("3", "13800000003", password, "Carol", 2, "东京", "日本代购，每周发货", "carol03");
		UserRec service = addUser("4", null, null, "Miniu", 1, "上海", "小U客服，有问题找我", "miniu");
		service.hxUId = SERVICE_HX_UID;
		users.get("1").realName = "Alice Wang";
		users.get("1").email = "alice@example.com";

		String[][] items = {
				// owner, price, images, tags, position, remark
				{"2", "2800", "1", "Chanel,包包", "香港", "Chanel 经典款链条包，专柜正品"},
				{"3", "450", "2", "资生堂,护肤", "东京", "资生堂红腰子精华 50ml"},
				{"1", "0", "3", "Gucci,鞋子", "上海", "Gucci 小白鞋，有意者私信询价"},
				{"2", "1200", "4", "Coach,包包", "香港", "Coach 托特包，多色可选"},
				{"3", "98", "5", "零食,日本", "东京", "日本限定抹茶零食礼盒"},
				{"2", "3600", "6", "Hermes,丝巾", "香港", "Hermes 丝巾 90cm 新款"},
				{"1", "260", "7", "衣服,优衣库", "上海", "优衣库联名 T 恤，全新未穿"},
				{"3", "0", "8", "手表,Seiko", "东京", "Seiko 机械表，价格私信"},
				{"2", "5200", "9", "Chanel,香水", "香港", "Chanel 香水套装，免税店购入"},
				{"3", "180", "1", "护肤,面膜", "东京", "日本药妆店面膜 10 片装"},
				{"2", "880", "2", "Gucci,钱包", "香港", "Gucci 短款钱包，附小票"},
				{"1", "120", "3", "书,杂志", "上海", "时尚杂志合集，九成新"},
				{"2", "1500", "4", "Prada,包包", "香港", "Prada 尼龙双肩包"},
				{"3", "350", "6", "Hermes,香水", "东京", "Hermes 花园系列香水 100ml"}};
		int count = items.length;
		for (int i = 0; i < count; i++) {
			String[] item = items[i];
			GoodsRec g = new GoodsRec();
			g.goodsId = nextGoodsId++;
			g.userId = item[0];
			g.price = item[1];
			g.isShowPrice = "0".equals(item[1]) ? 0 : 1;
			g.imagesCount = Integer.parseInt(item[2]);
			g.goodsTags = item[3];
			g.position = item[4];
			g.depictRemark = item[5];
			g.createTime = now - (count - i) * 3600000L;
			g.isSysRecommend = i % 5 == 0 ? 1 : 0;
			g.isShowImgDLBtn = i == 4 ? 0 : 1;
			goods.put(g.goodsId, g);
		}

		praises.add("3:14");
		praises.add("1:13");
		praises.add("2:3");
		collects.add("1:13");
		collects.add("3:9");
		follows.add("1:2");
		follows.add("3:2");
		follows.add("2:3");

		addComment(14, "1", "3", 1, "请问还有货吗？", now - 1800000L);
		addComment(14, "3", "1", 2, "有的，欢迎私信", now - 1200000L);

		ChannelRec hk = new ChannelRec();
		hk.channelId = 1;
		hk.channelName = "香港";
		hk.userIds.add("2");
		hk.userIds.add("3");
		channels.add(hk);
		ChannelRec jp = new ChannelRec();
		jp.channelId = 2;
		jp.channelName = "日本";
		jp.userIds.add("3");
		jp.userIds.add("2");
		channels.add(jp);

		brands.add(new String[] {"Chanel", base + "/img/brand_chanel.png"});
		brands.add(new String[] {"Gucci", base + "/img/brand_gucci.png"});
		brands.add(new String[] {"Hermes", base + "/img/brand_hermes.png"});
		brands.add(new String[] {"Prada", base + "/img/brand_prada.png"});

		AddressRec a = new AddressRec();
		a.id = nextAddressId++;
		a.userId = "1";
		a.realName = "Alice Wang";
		a.phone = "13800000001";
		a.address = "上海市浦东新区世纪大道100号";
		addresses.add(a);

		OrderRec o = newMiniuOrder("1", goods.get(1), now - 3 * 86400000L);
		o.orderStatus = 2;
		o.totalBalanceAmount = 0;
		addLogistics(o, now - 2 * 86400000L, "卖家已发货，顺丰快递 SF1000000001");
		addLogistics(o, now - 86400000L, "快件已到达上海浦东转运中心");
		addLogistics(o, now - 3600000L, "快件派送中，派送员 13900000000");
	}

	private static UserRec addUser(String userId, String phone, String password, String nickName,
			int roleType, String area, String signature, String userCode) {
		UserRec u = new UserRec();
		u.userId = userId;
		u.phone = phone;
		u.countryCode = "86";
		u.password = password;
		u.nickName = nickName;
		u.avatar = base + "/img/avatar_" + userId + ".png";
		u.roleType = roleType;
		u.area = area;
		u.signature = signature;
		u.userCode = userCode;
		u.hxUId = "hx_" + userId;
		u.hxPwd = "hxpwd_" + userId;
		u.serviceHxUId = SERVICE_HX_UID;
		users.put(userId, u);
		return u;
	}

	private static CommentRec addComment(int goodsId, String fromUserId, String toUserId, int status,
			String content, long createTime) {
		CommentRec c = new CommentRec();
		c.commentId = nextCommentId++;
		c.goodsId = goodsId;
		c.fromUserId = fromUserId;
		c.toUserId = toUserId;
		c.status = status;
		c.content = content;
		c.createTime = createTime;
		List<CommentRec> list = comments.get(goodsId);
		if (list == null) {
			list = new ArrayList<CommentRec>();
			comments.put(goodsId, list);
		}
		list.add(0, c);
		return c;
	}

	private static void addLogistics(OrderRec o, long createTime, String content) {
		WlRec w = new WlRec();
		w.createTime = createTime;
		w.content = content;
		o.logistics.add(0, w);
	}

	private static OrderRec newMiniuOrder(String userId, GoodsRec g, long createTime) {
		OrderRec o = new OrderRec();
		o.orderNo = "MN" + nextOrderNo++;
		o.miniu = true;
		o.applyUserId = userId;
		o.buyerUserId = g.userId;
		o.goodsId = g.goodsId;
		o.firstImageUrl = imageUrl(g, 1);
		o.depictRemark = g.depictRemark;
		o.price = g.price;
		o.orderNum = 1;
		o.createTime = createTime;
		o.totalAmount = Double.parseDouble(g.price);
		o.totalBalanceAmount = o.totalAmount;
		orders.add(o);
		return o;
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		String type;
		if (path.startsWith("/img/")) {
			String name = path.substring(5);
			if (name.indexOf('!') >= 0) {
				name = name.substring(0, name.indexOf('!'));
			}
			body = png(name);
			type = "image/png";
		} else if (path.equals("/apk/miniu.apk")) {
			// The body is a short UTF-8 text, not an Android package, so the app can download it
			// but an installer cannot parse it.
			body = ("stand-in apk " + latestVersionName).getBytes("UTF-8");
			type = "application/vnd.android.package-archive";
		} else {
			Map<String, String> params = new LinkedHashMap<String, String>();
			readParams(exchange.getRequestURI().getRawQuery(), params);
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
			readParams(buffer.toString("UTF-8"), params);
			String html = page(path, params);
			if (html != null) {
				body = html.getBytes("UTF-8");
				type = "text/html; charset=UTF-8";
			} else if (path.equals("/rest") && params.get("method") == null) {
				status = 400;
				body = "缺少 method 参数".getBytes("UTF-8");
				type = "text/plain; charset=UTF-8";
			} else {
				JsonObject reply;
				if (path.equals("/rest")) {
					try {
						reply = answer(params);
					} catch (RuntimeException e) {
						status = 500;
						reply = fail("请求处理失败: " + e);
					}
				} else {
					reply = fail("没有这个地址: " + path);
				}
				body = GSON.toJson(reply).getBytes("UTF-8");
				type = "application/json; charset=UTF-8";
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The web pages that the app shows in its WebViews, made from the server's state for the user
	 * in the query; null for any other path.
	 */
	private static synchronized String page(String path, Map<String, String> p) {
		String title;
		StringBuilder html = new StringBuilder();
		UserRec u = users.get(p.get("userId"));
		if (path.equals("/protocol.action")) {
			title = "用户协议";
			html.append("<p>发布的商品须真实合法，代购价格与交易条件由买卖双方自行约定；违反规定的商品和账号会被删除。</p>");
		} else if (path.equals("/finance/mywallet.action")) {
			title = "我的钱包";
			if (u == null) {
				html.append("<p>该用户不存在</p>");
			} else {
				html.append("<p>").append(escape(u.nickName)).append("的钱包</p>");
				double total = 0;
				for (OrderRec o : orders) {
					if (u.userId.equals(o.applyUserId) || u.userId.equals(o.buyerUserId)) {
						html.append(String.format("<p>%s: ￥%.2f</p>", o.orderNo, o.totalAmount));
						total += o.totalAmount;
					}
				}
				html.append(String.format("<p>合计: ￥%.2f</p>", total));
			}
		} else if (path.equals("/appuser/detail/markscore.action")) {
			title = "评分记录";
			if (u == null) {
				html.append("<p>该用户不存在</p>");
			} else {
				html.append("<p>").append(escape(u.nickName)).append("的评分</p><p>评分次数: ").append(u.markCount)
						.append("</p><p>平均分: ")
						.append(u.markCount == 0 ? "暂无" : String.format("%.1f", (double) u.scoreSum / u.markCount))
						.append("</p>");
			}
		} else if (path.equals("/label/show.action")) {
			title = "小U精选";
			List<GoodsRec> newest = newestGoods(null);
			Set<String> tags = new LinkedHashSet<String>();
			for (GoodsRec g : newest) {
				Collections.addAll(tags, g.goodsTags.split(","));
			}
			for (String tag : tags) {
				html.append("<a href=\"javascript:window.android.openTagPage(").append(escape(GSON.toJson(tag)))
						.append(")\">").append(escape(tag)).append("</a> ");
			}
			for (GoodsRec g : page(newest, p)) {
				html.append(String.format("<p><a href=\"javascript:window.android.openGoodsDetail(&quot;%d&quot;, &quot;%d&quot;)\">%s</a></p>",
						g.goodsId, g.imagesCount, escape(g.depictRemark)));
			}
		} else {
			return null;
		}
		return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>" + html + "</body></html>";
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void readParams(String text, Map<String, String> params)
			throws UnsupportedEncodingException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				params.put(URLDecoder.decode(pair, "UTF-8"), "");
			} else {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static synchronized JsonObject answer(Map<String, String> p) {
		String method = p.get("method");
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(e.getKey()).append('=').append(e.getValue());
		}
		lastRequests.put(method, query.toString());
		return dispatch(method, p);
	}

	private static JsonObject dispatch(String method, Map<String, String> p) {
		switch (method) {
		case "goods.list":
			return goodsList(p);
		case "goods.detail":
			return goodsDetail(p);
		case "goods.comments.add":
			return commentsAdd(p);
		case "goods.del":
			return goodsDel(p);
		case "goods.complaint":
			return goodsComplaint(p);
		case "user.goodspraise.add":
			praises.add(current(p) + ":" + p.get("goodsId"));
			return ok("点赞成功", null);
		case "user.goodspraise.cancel":
			praises.remove(current(p) + ":" + p.get("goodsId"));
			return ok("已取消点赞", null);
		case "user.collect.add":
			collects.add(current(p) + ":" + p.get("goodsId"));
			return ok("已加入心愿单", null);
		case "user.collect.del":
			collects.remove(current(p) + ":" + p.get("goodsId"));
			return ok("已移出心愿单", null);
		case "user.collect.list":
			return collectList(p);
		case "user.goods.list":
			return userGoodsList(p);
		case "search.tag.goodslist":
			return searchGoods(p);
		case "search.brand.list":
			return brandList();
		case "buyer.classify.list":
			return buyerClassifyList(p);
		case "channel.buyer.list":
			return channelBuyerList(p);
		case "user.follow.add":
			follows.add(current(p) + ":" + p.get("followUserId"));
			return ok("关注成功", null);
		case "user.follow.cancel":
			follows.remove(current(p) + ":" + p.get("followUserId"));
			return ok("已取消关注", null);
		case "user.follow.list":
			return followList(p, true);
		case "user.fans.list":
			return followList(p, false);
		case "user.baseInfo":
			return baseInfo(p);
		case "user.hxUId":
			return hxUId(p);
		case "user.update":
			return userUpdate(p);
		case "user.feedBack.add":
			return feedBack(p);
		case "user.login.phone":
			return login(p);
		case "user.logout":
			return logout(p);
		case "user.forgetpwd.stepOne":
			return forgetStepOne(p);
		case "user.forgetpwd.stepTwo":
			return forgetStepTwo(p);
		case "user.password.reset":
			return passwordReset(p);
		case "phone.bind.stepone":
			return bindStepOne(p);
		case "phone.bind.steptwo":
			return bindStepTwo(p);
		case "user.upgrade.apply":
			return upgradeApply(p);
		case "appChannel.info":
			return appChannelInfo();
		case "qiniu.upload":
			// The token is a random text, not an upload token signed with Qiniu access keys, so
			// Qiniu itself would not accept an upload made with it.
			return ok("获取成功", GSON.toJsonTree("stand-in-qiniu-token-" + UUID.randomUUID()));
		case "shopping.apply":
			return shoppingApply(p);
		case "order.details":
			return orderDetails(p);
		case "user.order.pageList":
			return orderPageList(p);
		case "pingpp.charge.create":
			return chargeCreate(p);
		case "user.order.address":
			return orderAddress(p);
		case "order.logistics.list":
			return logisticsList(p);
		case "order.save":
			return orderSave(p);
		case "order.buyer.list":
			return applyOrders(p, true);
		case "order.apply.list":
			return applyOrders(p, false);
		case "order.markscore":
			return markScore(p);
		case "order.complaint":
			return orderComplaint(p);
		case "user.address.list":
			return addressList(p);
		case "user.address.del":
			return addressDel(p);
		case "user.address.save":
			return addressSave(p);
		default:
			return fail("未知的方法: " + method);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// goods

	private static JsonObject goodsList(Map<String, String> p) {
		String viewer = current(p);
		JsonArray array = new JsonArray();
		for (GoodsRec g : page(newestGoods(null), p)) {
			array.add(productJson(g, viewer));
		}
		return ok("获取成功", array);
	}

	private static JsonObject userGoodsList(Map<String, String> p) {
		String viewer = viewer(p);
		JsonArray array = new JsonArray();
		for (GoodsRec g : page(newestGoods(p.get("userId")), p)) {
			array.add(productJson(g, viewer));
		}
		return ok("获取成功", array);
	}

	private static JsonObject goodsDetail(Map<String, String> p) {
		GoodsRec g = goods.get(Integer.valueOf(p.get("goodsId")));
		if (g == null) {
			return fail("该商品不存在或已删除");
		}
		JsonObject product = productJson(g, current(p));
		JsonArray list = new JsonArray();
		for (CommentRec c : page(commentsOf(g.goodsId), p)) {
			list.add(commentJson(c));
		}
		product.add("commentsList", list);
		return ok("获取成功", product);
	}

	private static JsonObject commentsAdd(Map<String, String> p) {
		GoodsRec g = goods.get(Integer.valueOf(p.get("goodsId")));
		if (g == null) {
			return fail("该商品不存在或已删除");
		}
		String content = p.get("content");
		if (content == null || content.length() == 0) {
			return fail("评论内容不能为空");
		}
		CommentRec c = addComment(g.goodsId, p.get("fromUserId"), p.get("toUserId"),
				Integer.parseInt(p.get("status")), content, System.currentTimeMillis());
		return ok("评论成功", commentJson(c));
	}

	private static JsonObject goodsDel(Map<String, String> p) {
		GoodsRec g = goods.get(Integer.valueOf(p.get("goodsId")));
		if (g == null) {
			return fail("该商品不存在或已删除");
		}
		if (!g.userId.equals(current(p))) {
			return fail("只能删除自己发布的商品");
		}
		goods.remove(g.goodsId);
		return ok("删除成功", null);
	}

	private static JsonObject goodsComplaint(Map<String, String> p) {
		GoodsRec g = goods.get(Integer.valueOf(p.get("goodsId")));
		if (g == null) {
			return fail("该商品不存在或已删除");
		}
		g.complaintsCount++;
		goodsComplaints.add(new HashMap<String, String>(p));
		return ok("投诉成功，我们会尽快处理", null);
	}

	private static JsonObject collectList(Map<String, String> p) {
		String userId = current(p);
		List<GoodsRec> list = new ArrayList<GoodsRec>();
		for (String key : collects) {
			String[] parts = key.split(":");
			GoodsRec g = goods.get(Integer.valueOf(parts[1]));
			if (parts[0].equals(userId) && g != null) {
				list.add(0, g);
			}
		}
		JsonArray array = new JsonArray();
		for (GoodsRec g : page(list, p)) {
			JsonObject o = new JsonObject();
			o.addProperty("goodsId", g.goodsId);
			o.addProperty("firstImageUrl", imageUrl(g, 1));
			o.addProperty("depictRemark", g.depictRemark);
			o.addProperty("price", g.price);
			o.addProperty("goodsImagesCount", g.imagesCount);
			array.add(o);
		}
		return ok("获取成功", array);
	}

	private static JsonObject searchGoods(Map<String, String> p) {
		String keyword = p.get("keyword");
		String tagName = p.get("tagName");
		int pageSize = p.get("pageSize") == null ? 40 : Integer.parseInt(p.get("pageSize"));
		String viewer = current(p);
		JsonArray array = new JsonArray();
		for (GoodsRec g : newestGoods(null)) {
			String text = (g.depictRemark + "," + g.goodsTags).toLowerCase();
			if ((keyword == null || text.contains(keyword.toLowerCase()))
					&& (tagName == null || g.goodsTags.toLowerCase().contains(tagName.toLowerCase()))
					&& array.size() < pageSize) {
				array.add(productJson(g, viewer));
			}
		}
		return ok("获取成功", array);
	}

	private static JsonObject brandList() {
		JsonArray array = new JsonArray();
		for (String[] brand : brands) {
			JsonObject o = new JsonObject();
			o.addProperty("brandTag", brand[0]);
			o.addProperty("iconUrl", brand[1]);
			array.add(o);
		}
		return ok("获取成功", array);
	}

	// ---------------------------------------------------------------------------------------------
	// buyers and users

	private static JsonObject buyerClassifyList(Map<String, String> p) {
		String viewer = current(p);
		JsonArray array = new JsonArray();
		for (ChannelRec c : page(channels, p)) {
			JsonObject o = new JsonObject();
			o.addProperty("channelId", c.channelId);
			o.addProperty("channelName", c.channelName);
			JsonArray list = new JsonArray();
			for (String userId : c.userIds) {
				list.add(userJson(users.get(userId), viewer));
			}
			o.add("userList", list);
			array.add(o);
		}
		return ok("获取成功", array);
	}

	private static JsonObject channelBuyerList(Map<String, String> p) {
		String viewer = current(p);
		for (ChannelRec c : channels) {
			if (String.valueOf(c.channelId).equals(p.get("channelId"))) {
				JsonArray array = new JsonArray();
				for (String userId : page(c.userIds, p)) {
					array.add(userJson(users.get(userId), viewer));
				}
				return ok("获取成功", array);
			}
		}
		return fail("该频道不存在");
	}

	private static JsonObject followList(Map<String, String> p, boolean following) {
		String userId = p.get("userId");
		String viewer = viewer(p);
		List<String> ids = new ArrayList<String>();
		for (String key : follows) {
			String[] parts = key.split(":");
			if (following && parts[0].equals(userId)) {
				ids.add(0, parts[1]);
			} else if (!following && parts[1].equals(userId)) {
				ids.add(0, parts[0]);
			}
		}
		JsonArray array = new JsonArray();
		for (String id : page(ids, p)) {
			if (users.containsKey(id)) {
				array.add(userJson(users.get(id), viewer));
			}
		}
		return ok("获取成功", array);
	}

	private static JsonObject baseInfo(Map<String, String> p) {
		UserRec u = users.get(p.get("userId"));
		if (u == null) {
			return fail("该用户不存在");
		}
		JsonObject o = userJson(u, sessions.get(p.get("sessionKey")));
		String sessionKey = p.get("sessionKey");
		if (sessionKey != null && u.userId.equals(sessions.get(sessionKey))) {
			o.addProperty("sessionKey", sessionKey);
			o.addProperty("hxPwd", u.hxPwd);
		}
		return ok("获取成功", o);
	}

	private static JsonObject hxUId(Map<String, String> p) {
		for (UserRec u : users.values()) {
			if (u.hxUId.equals(p.get("hxUId"))) {
				return ok("获取成功", userJson(u, current(p)));
			}
		}
		for (UserRec u : users.values()) {
			if (u.hxUId.equals(SERVICE_HX_UID)) {
				return ok("获取成功", userJson(u, current(p)));
			}
		}
		return fail("客服不存在");
	}

	private static JsonObject userUpdate(Map<String, String> p) {
		UserRec u = users.get(current(p));
		if (u == null) {
			return fail("该用户不存在");
		}
		if (p.containsKey("nickName")) {
			u.nickName = p.get("nickName");
		}
		if (p.containsKey("realName")) {
			u.realName = p.get("realName");
		}
		if (p.containsKey("email")) {
			u.email = p.get("email");
		}
		if (p.containsKey("userCode")) {
			u.userCode = p.get("userCode");
		}
		if (p.containsKey("signature")) {
			u.signature = p.get("signature");
		}
		if (p.containsKey("weixinAccount")) {
			u.weixinAccount = p.get("weixinAccount");
		}
		if (p.containsKey("weiboXL")) {
			u.weiboXL = p.get("weiboXL");
		}
		if (p.containsKey("taobao")) {
			u.taobao = p.get("taobao");
		}
		if (p.containsKey("isShowImgDLBtn")) {
			int value = Integer.parseInt(p.get("isShowImgDLBtn"));
			u.isShowImgDLBtn = value;
			for (GoodsRec g : goods.values()) {
				if (g.userId.equals(u.userId)) {
					g.isShowImgDLBtn = value;
				}
			}
		}
		return ok("修改成功", userJson(u, u.userId));
	}

	private static JsonObject feedBack(Map<String, String> p) {
		String content = p.get("content");
		if (content == null || content.trim().length() == 0) {
			return fail("反馈内容不能为空");
		}
		feedbacks.add(new HashMap<String, String>(p));
		return ok("感谢您的反馈", null);
	}

	private static JsonObject login(Map<String, String> p) {
		UserRec u = userByPhone(p.get("phone"));
		if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
			return fail("手机号或密码错误");
		}
		String sessionKey = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionKey, u.userId);
		JsonObject o = userJson(u, u.userId);
		o.addProperty("sessionKey", sessionKey);
		o.addProperty("hxPwd", u.hxPwd);
		return ok("登录成功", o);
	}

	private static JsonObject logout(Map<String, String> p) {
		String sessionKey = p.get("sessionKey");
		if (sessionKey != null) {
			sessions.remove(sessionKey);
		} else {
			sessions.values().removeAll(Collections.singleton(p.get("userId")));
		}
		return ok("已退出登录", null);
	}

	private static JsonObject forgetStepOne(Map<String, String> p) {
		String phone = p.get("phone");
		if (userByPhone(phone) == null) {
			return fail("该手机号尚未注册");
		}
		return ok("验证码已发送", smsCode(phone));
	}

	private static JsonObject forgetStepTwo(Map<String, String> p) {
		String phone = p.get("phone");
		UserRec u = userByPhone(phone);
		if (u == null) {
			return fail("该手机号尚未注册");
		}
		String code = smsCodes.get(phone);
		if (code == null || !code.equals(p.get("smsCode"))) {
			return fail("验证码错误");
		}
		u.password = p.get("newPassword");
		smsCodes.remove(phone);
		return ok("密码已重置，请重新登录", null);
	}

	private static JsonObject passwordReset(Map<String, String> p) {
		UserRec u = users.get(current(p));
		if (u == null) {
			return fail("该用户不存在");
		}
		if (u.password == null || !u.password.equals(p.get("oldPassword"))) {
			return fail("原密码错误");
		}
		u.password = p.get("newPassword");
		return ok("密码修改成功", null);
	}

	private static JsonObject bindStepOne(Map<String, String> p) {
		return ok("验证码已发送", smsCode(p.get("phone")));
	}

	private static JsonObject bindStepTwo(Map<String, String> p) {
		UserRec u = users.get(current(p));
		if (u == null) {
			return fail("该用户不存在");
		}
		String phone = p.get("phone");
		String code = smsCodes.get(phone);
		if (code == null || !code.equals(p.get("smsCode"))) {
			return fail("验证码错误");
		}
		u.phone = phone;
		u.countryCode = p.get("countryCode");
		smsCodes.remove(phone);
		return ok("手机号绑定成功", null);
	}

	private static JsonObject upgradeApply(Map<String, String> p) {
		UserRec u = users.get(current(p));
		if (u == null) {
			return fail("该用户不存在");
		}
		u.confirmStatus = 0;
		upgrades.add(new HashMap<String, String>(p));
		return ok("申请已提交，请等待审核", null);
	}

	private static JsonObject appChannelInfo() {
		JsonObject o = new JsonObject();
		o.addProperty("version", latestVersionCode);
		o.addProperty("apkVersion", latestVersionName);
		o.addProperty("apkUrl", base + "/apk/miniu.apk");
		return ok("获取成功", o);
	}

	// ---------------------------------------------------------------------------------------------
	// orders

	private static JsonObject shoppingApply(Map<String, String> p) {
		GoodsRec g = goods.get(Integer.valueOf(p.get("goodsId")));
		if (g == null) {
			return fail("该商品不存在或已删除");
		}
		OrderRec o = newMiniuOrder(current(p), g, System.currentTimeMillis());
		return ok("下单成功", orderJson(o));
	}

	private static JsonObject orderDetails(Map<String, String> p) {
		OrderRec o = order(p.get("orderNo"));
		if (o == null) {
			return fail("该订单不存在");
		}
		return ok("获取成功", orderJson(o));
	}

	private static JsonObject orderPageList(Map<String, String> p) {
		String userId = current(p);
		List<OrderRec> list = new ArrayList<OrderRec>();
		for (OrderRec o : orders) {
			if (o.miniu && o.applyUserId.equals(userId)) {
				list.add(0, o);
			}
		}
		JsonArray array = new JsonArray();
		for (OrderRec o : page(list, p)) {
			array.add(orderJson(o));
		}
		return ok("获取成功", array);
	}

	private static JsonObject chargeCreate(Map<String, String> p) {
		OrderRec o = order(p.get("orderNo"));
		if (o == null) {
			return fail("该订单不存在");
		}
		double due = o.orderStatus == 1 ? o.totalBalanceAmount
				: (o.totalBailAmount > 0 ? o.totalBailAmount : o.totalAmount);
		JsonObject charge = new JsonObject();
		charge.addProperty("id", "ch_" + UUID.randomUUID().toString().replace("-", ""));
		charge.addProperty("object", "charge");
		charge.addProperty("livemode", false);
		charge.addProperty("paid", false);
		charge.addProperty("channel", p.get("payChannel"));
		charge.addProperty("order_no", o.orderNo);
		// Ping++ amounts are in the smallest unit (fen), so a due of 450.0 yuan gives 45000; the
		// charge here is always test mode and unpaid.
		charge.addProperty("amount", Math.round(due * 100));
		charge.addProperty("currency", "cny");
		charge.addProperty("subject", o.depictRemark);
		charge.addProperty("body", o.depictRemark);
		charge.addProperty("created", System.currentTimeMillis() / 1000);
		// A real Ping++ charge carries the channel's payment parameters in credential for the
		// client SDK; this one stays empty, so no payment channel can be opened from it.
		charge.add("credential", new JsonObject());
		return ok("获取成功", charge);
	}

	private static JsonObject orderAddress(Map<String, String> p) {
		OrderRec o = order(p.get("orderNo"));
		if (o == null) {
			return fail("该订单不存在");
		}
		o.consignee = p.get("realName");
		o.phone = p.get("phone");
		o.address = p.get("address");
		return ok("地址已保存", null);
	}

	private static JsonObject logisticsList(Map<String, String> p) {
		OrderRec o = order(p.get("orderNo"));
		if (o == null) {
			return fail("该订单不存在");
		}
		return ok("获取成功", logisticsJson(o));
	}

	private static JsonObject orderSave(Map<String, String> p) {
		GoodsRec g = goods.get(Integer.valueOf(p.get("goodsId")));
		if (g == null) {
			return fail("该商品不存在或已删除");
		}
		OrderRec o = new OrderRec();
		o.orderNo = "AP" + nextOrderNo++;
		o.applyUserId = current(p);
		o.buyerUserId = g.userId;
		o.goodsId = g.goodsId;
		o.firstImageUrl = imageUrl(g, 1);
		o.depictRemark = g.depictRemark;
		o.price = g.price;
		o.orderNum = Integer.parseInt(p.get("orderNum"));
		o.leaveMsg = p.get("leaveMessage");
		o.consignee = p.get("consignee");
		o.phone = p.get("phone");
		o.address = p.get("address");
		o.createTime = System.currentTimeMillis();
		o.totalAmount = Double.parseDouble(g.price) * o.orderNum;
		o.totalBalanceAmount = o.totalAmount;
		orders.add(o);
		return ok("申请已提交，请等待买手确认", orderJson(o));
	}

	private static JsonObject applyOrders(Map<String, String> p, boolean asBuyer) {
		String userId = current(p);
		List<OrderRec> list = new ArrayList<OrderRec>();
		for (OrderRec o : orders) {
			if (!o.miniu && userId.equals(asBuyer ? o.buyerUserId : o.applyUserId)) {
				list.add(0, o);
			}
		}
		JsonArray array = new JsonArray();
		for (OrderRec o : page(list, p)) {
			array.add(orderJson(o));
		}
		return ok("获取成功", array);
	}

	private static JsonObject markScore(Map<String, String> p) {
		UserRec u = users.get(p.get("toUserId"));
		if (u == null) {
			return fail("该用户不存在");
		}
		u.scoreSum += Integer.parseInt(p.get("score"));
		u.markCount++;
		ratings.add(new HashMap<String, String>(p));
		return ok("评分成功，谢谢您的评价", null);
	}

	private static JsonObject orderComplaint(Map<String, String> p) {
		if (order(p.get("orderNo")) == null) {
			return fail("该订单不存在");
		}
		orderComplaints.add(new HashMap<String, String>(p));
		return ok("投诉已提交，我们会尽快处理", null);
	}

	// ---------------------------------------------------------------------------------------------
	// addresses

	private static JsonObject addressList(Map<String, String> p) {
		String userId = current(p);
		JsonArray array = new JsonArray();
		for (AddressRec a : addresses) {
			if (a.userId.equals(userId)) {
				array.add(addressJson(a));
			}
		}
		return ok("获取成功", array);
	}

	private static JsonObject addressDel(Map<String, String> p) {
		AddressRec a = address(current(p), p.get("addressId"));
		if (a == null) {
			return fail("该地址不存在");
		}
		addresses.remove(a);
		return ok("删除成功", null);
	}

	private static JsonObject addressSave(Map<String, String> p) {
		String realName = p.get("realName");
		String phone = p.get("phone");
		String text = p.get("address");
		if (realName == null || realName.length() == 0 || phone == null || phone.length() == 0
				|| text == null || text.length() == 0) {
			return fail("请填写完整的收货信息");
		}
		AddressRec a;
		if (p.get("addressId") != null && p.get("addressId").length() > 0) {
			a = address(current(p), p.get("addressId"));
			if (a == null) {
				return fail("该地址不存在");
			}
		} else {
			a = new AddressRec();
			a.id = nextAddressId++;
			a.userId = current(p);
			addresses.add(a);
		}
		a.realName = realName;
		a.phone = phone;
		a.address = text;
		return ok("保存成功", addressJson(a));
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	private static JsonObject ok(String message, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("isSuccess", true);
		o.addProperty("message", message);
		o.add("data", data);
		return o;
	}

	private static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("isSuccess", false);
		o.addProperty("message", message);
		o.add("data", null);
		return o;
	}

	/** The user a request acts for: the userId parameter, else the session's user. */
	private static String current(Map<String, String> p) {
		String userId = p.get("userId");
		return userId != null ? userId : sessions.get(p.get("sessionKey"));
	}

	/** The user who looks at another user's lists: the session's user, else the userId parameter. */
	private static String viewer(Map<String, String> p) {
		String userId = sessions.get(p.get("sessionKey"));
		return userId != null ? userId : p.get("userId");
	}

	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int currentPage = p.get("currentPage") == null ? 1 : Integer.parseInt(p.get("currentPage"));
		int from = (currentPage - 1) * PAGE_SIZE;
		if (from < 0 || from >= list.size()) {
			return new ArrayList<T>();
		}
		return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
	}

	/** Goods newest first, all of them or those of one owner. */
	private static List<GoodsRec> newestGoods(String ownerId) {
		List<GoodsRec> list = new ArrayList<GoodsRec>();
		for (GoodsRec g : goods.values()) {
			if (ownerId == null || g.userId.equals(ownerId)) {
				list.add(0, g);
			}
		}
		return list;
	}

	private static List<CommentRec> commentsOf(int goodsId) {
		List<CommentRec> list = comments.get(goodsId);
		return list == null ? new ArrayList<CommentRec>() : list;
	}

	private static int count(Set<String> set, String prefix, String suffix) {
		int n = 0;
		for (String key : set) {
			if ((prefix == null || key.startsWith(prefix + ":"))
					&& (suffix == null || key.endsWith(":" + suffix))) {
				n++;
			}
		}
		return n;
	}

	private static UserRec userByPhone(String phone) {
		for (UserRec u : users.values()) {
			if (u.phone != null && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private static OrderRec order(String orderNo) {
		for (OrderRec o : orders) {
			if (o.orderNo.equals(orderNo)) {
				return o;
			}
		}
		return null;
	}

	private static AddressRec address(String userId, String addressId) {
		for (AddressRec a : addresses) {
			if (a.userId.equals(userId) && String.valueOf(a.id).equals(addressId)) {
				return a;
			}
		}
		return null;
	}

	/** Sends a new code to the phone; the reply carries its hash. */
	private static JsonObject smsCode(String phone) {
		// Nothing reaches a phone: the code, from 100000 to 999999, is only kept under the phone
		// number and printed to standard output, and the reply gives its MD5 hex. Tests read the
		// plain code back through lastSmsCode.
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		smsCodes.put(phone, code);
		System.out.println("stand-in SMS to " + phone + ": " + code);
		JsonObject o = new JsonObject();
		o.addProperty("phone", phone);
		o.addProperty("smsCode", DigestUtils.md5Hex(code));
		o.addProperty("timeStamp", System.currentTimeMillis());
		return o;
	}

	private static String imageUrl(GoodsRec g, int index) {
		return base + "/img/goods_" + g.goodsId + "_" + index + ".png";
	}

	private static JsonObject userJson(UserRec u, String viewerId) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", u.userId);
		o.addProperty("hxUId", u.hxUId);
		o.addProperty("serviceHxUId", u.serviceHxUId);
		o.addProperty("nickName", u.nickName);
		o.addProperty("avatar", u.avatar);
		o.addProperty("roleType", u.roleType);
		o.addProperty("area", u.area);
		o.addProperty("signature", u.signature);
		o.addProperty("userCode", u.userCode);
		o.addProperty("phone", u.phone);
		o.addProperty("countryCode", u.countryCode);
		o.addProperty("realName", u.realName);
		o.addProperty("email", u.email);
		o.addProperty("weixinAccount", u.weixinAccount);
		o.addProperty("weiboXL", u.weiboXL);
		o.addProperty("taobao", u.taobao);
		o.addProperty("confirmStatus", u.confirmStatus);
		o.addProperty("isShowImgDLBtn", u.isShowImgDLBtn);
		o.addProperty("followStatus", follows.contains(viewerId + ":" + u.userId) ? 1 : 0);
		o.addProperty("followCount", String.valueOf(count(follows, u.userId, null)));
		o.addProperty("fansCount", String.valueOf(count(follows, null, u.userId)));
		o.addProperty("markCount", String.valueOf(u.markCount));
		o.addProperty("starPoint", String.valueOf(u.markCount == 0 ? 0
				: Math.round((float) u.scoreSum / u.markCount)));
		return o;
	}

	private static JsonObject productJson(GoodsRec g, String viewerId) {
		StringBuilder images = new StringBuilder();
		for (int i = 1; i <= g.imagesCount; i++) {
			if (i > 1) {
				images.append(',');
			}
			images.append(imageUrl(g, i));
		}
		JsonObject o = new JsonObject();
		o.addProperty("goodsId", g.goodsId);
		o.addProperty("price", g.price);
		o.addProperty("depictRemark", g.depictRemark);
		o.addProperty("position", g.position);
		o.addProperty("isShowPrice", g.isShowPrice);
		o.addProperty("commentsCount", commentsOf(g.goodsId).size());
		o.addProperty("likesCount", count(collects, null, String.valueOf(g.goodsId)));
		o.addProperty("isMyLike", collects.contains(viewerId + ":" + g.goodsId) ? 1 : 0);
		o.addProperty("complaintsCount", g.complaintsCount);
		o.addProperty("status", 0);
		o.addProperty("createUserId", Integer.parseInt(g.userId));
		o.addProperty("createTime", g.createTime);
		o.addProperty("goodsImagesCount", g.imagesCount);
		o.addProperty("goodsImages", images.toString());
		o.addProperty("goodsTags", g.goodsTags);
		o.add("userInfo", userJson(users.get(g.userId), viewerId));
		o.addProperty("isSysRecommend", g.isSysRecommend);
		o.addProperty("firstImageUrl", imageUrl(g, 1));
		o.addProperty("isShowBuyBtn", 1);
		o.addProperty("isShowImgDLBtn", g.isShowImgDLBtn);
		o.addProperty("isMyPraise", praises.contains(viewerId + ":" + g.goodsId) ? 1 : 0);
		o.addProperty("praiseCount", count(praises, null, String.valueOf(g.goodsId)));
		o.addProperty("isImgWatermark", 0);
		return o;
	}

	private static JsonObject commentJson(CommentRec c) {
		UserRec from = users.get(c.fromUserId);
		UserRec to = users.get(c.toUserId);
		JsonObject o = new JsonObject();
		o.addProperty("commentId", c.commentId);
		o.addProperty("goodsId", c.goodsId);
		o.addProperty("fromUserId", Integer.parseInt(c.fromUserId));
		o.addProperty("fromUserNickName", from == null ? "" : from.nickName);
		o.addProperty("fromUserAvatar", from == null ? "" : from.avatar);
		o.addProperty("fromUserRoleType", from == null ? 1 : from.roleType);
		o.addProperty("toUserId", Integer.parseInt(c.toUserId));
		o.addProperty("toUserNickName", to == null ? "" : to.nickName);
		o.addProperty("content", c.content);
		o.addProperty("status", c.status);
		o.addProperty("createTime", c.createTime);
		return o;
	}

	private static JsonArray logisticsJson(OrderRec o) {
		JsonArray array = new JsonArray();
		for (WlRec w : o.logistics) {
			JsonObject j = new JsonObject();
			j.addProperty("createTime", w.createTime);
			j.addProperty("content", w.content);
			array.add(j);
		}
		return array;
	}

	private static JsonObject orderJson(OrderRec o) {
		UserRec apply = users.get(o.applyUserId);
		UserRec buyer = users.get(o.buyerUserId);
		JsonObject j = new JsonObject();
		j.addProperty("orderNo", o.orderNo);
		j.addProperty("orderStatus", o.orderStatus);
		j.addProperty("createTime", o.createTime);
		j.addProperty("applyTimeStamp", o.createTime);
		j.addProperty("goodsId", o.goodsId);
		j.addProperty("firstImageUrl", o.firstImageUrl);
		j.addProperty("depictRemark", o.depictRemark);
		j.addProperty("price", o.price);
		j.addProperty("orderNum", o.orderNum);
		j.addProperty("leaveMsg", o.leaveMsg);
		j.addProperty("totalAmount", o.totalAmount);
		j.addProperty("totalBailAmount", o.totalBailAmount);
		j.addProperty("totalBalanceAmount", o.totalBalanceAmount);
		j.addProperty("consignee", o.consignee);
		j.addProperty("phone", o.phone);
		j.addProperty("address", o.address);
		j.add("logisticsList", logisticsJson(o));
		j.addProperty("applyUserId", Integer.parseInt(o.applyUserId));
		j.addProperty("applyNickName", apply == null ? "" : apply.nickName);
		j.addProperty("applyAvatar", apply == null ? "" : apply.avatar);
		j.addProperty("buyerUserId", Integer.parseInt(o.buyerUserId));
		j.addProperty("buyerNickName", buyer == null ? "" : buyer.nickName);
		j.addProperty("buyerAvatar", buyer == null ? "" : buyer.avatar);
		return j;
	}

	private static JsonObject addressJson(AddressRec a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("realName", a.realName);
		o.addProperty("phone", a.phone);
		o.addProperty("address", a.address);
		return o;
	}

	/** An 8x8 PNG in one colour taken from the name. */
	private static byte[] png(String name) throws IOException {
		int rgb = name.hashCode();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 8; y++) {
			raw.write(0);
			for (int x = 0; x < 8; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
		deflater.write(raw.toByteArray());
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(8);
		h.writeInt(8);
		h.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(d, "IHDR", header.toByteArray());
		chunk(d, "IDAT", zipped.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		d.writeInt(data.length);
		d.write(typeBytes);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
