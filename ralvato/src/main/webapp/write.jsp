<%@ page contentType="text/html; charset=windows-31j" pageEncoding="UTF-8" %><%
	// 書き込みフォームです. WriteServletに送信します.
	String m = request.getParameter("m");
	if (m == null) {
		m = "";
	}
%><html>
<head><title>W2Ch 書き込み</title></head>
<body>
<form action="write" method="post">
<input type="hidden" name="server" value="<%= request.getParameter("s") %>">
<input type="hidden" name="bbs" value="<%= request.getParameter("b") %>">
<input type="hidden" name="key" value="<%= request.getParameter("k") %>">
名前<input type="text" name="name"><br>
メール<input type="text" name="mail" value="sage"><br>
<textarea name="content" rows="5" cols="20"><%= m %></textarea><br>
UTN<input type="text" name="utn"><br>
<input type="submit" value="書き込む">
</form>
<hr>
<object declare id="jam" data="<%= request.getParameter("jam") %>" type="application/x-jam"></object>
<a ijam="#jam" href="index.jsp">W2Chに戻る</a>
</body>
</html>
