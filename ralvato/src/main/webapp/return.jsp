<%@ page contentType="text/html; charset=windows-31j" pageEncoding="UTF-8" %><%
	// アプリを終了してページを開き、ジャムファイルからアプリに戻るためのページです.
	String u = request.getParameter("u");
	String jam = request.getParameter("jam");
%><html>
<head><title>W2Ch</title></head>
<body>
<a href="<%= u %>"><%= u %></a><br>
<hr>
<object declare id="jam" data="<%= jam %>" type="application/x-jam"></object>
<a ijam="#jam" href="index.jsp">W2Chに戻る</a>
</body>
</html>
