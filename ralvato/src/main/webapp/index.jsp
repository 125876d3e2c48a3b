<%@ page contentType="text/html; charset=windows-31j" pageEncoding="UTF-8" import="ralvato.*" %><%
	// W2Chのトップページです. 携帯の機種に合うジャムファイル、サーバの設定、他の中間鯖、W2Chスレを表示します.
	JamListBean jamlistbean = new JamListBean();
	String jam = jamlistbean.getJamFile(request.getHeader("User-Agent"));
	JamBean jambean = new JamBean(application.getRealPath("/" + JamBean.JAM_BASENAME));
	jambean.load();
%><html>
<head><title>W2Ch@<%= BaseBean.getServerName() %></title></head>
<body>
W2Ch Ver.<%= jambean.getAppVersion() %><br>
<object declare id="jam" data="<%= jam %>" type="application/x-jam"></object>
<a ijam="#jam" href="index.jsp">ダウンロード</a>(<%= jam %>)<br>
<hr>
機種別<br>
<%
	String[][] jamlist = jamlistbean.getJamList();
	for (int i = 0; i < jamlist.length; i++) {
		if (jamlist[i].length > 1) {
			String name = jamlistbean.getJamname(jamlist[i]);
%><object declare id="jam<%= i %>" data="<%= name %>" type="application/x-jam"></object>
<object declare id="nsd<%= i %>" data="nsd<%= name %>" type="application/x-jam"></object>
<%= name %>&nbsp;(<%= String.join(" ", java.util.Arrays.copyOfRange(jamlist[i], 2, jamlist[i].length)) %>)<br>
<a ijam="#jam<%= i %>" href="index.jsp">SD対応</a>&nbsp;<a ijam="#nsd<%= i %>" href="index.jsp">SDなし</a><br>
<%
		}
	}
%><hr>
設定<br>
<%= BaseServlet.getSettingInfo() %>
<hr>
他の中間鯖<br>
<%= ServerListUtil.getServerListLink(request.getServerName()) %>
<hr>
W2Chスレ<br>
<%= ThreadBean.getW2ChThreadLink() %>
</body>
</html>
